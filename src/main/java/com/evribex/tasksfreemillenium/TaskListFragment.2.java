package com.evribex.tasksfreemillenium;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TaskListFragment extends Fragment {
    private static ArrayList<HashMap<String, Object>> laterTasks;
    private static ArrayList<HashMap<String, Object>> passedTasks;
    private static ArrayList<HashMap<String, Object>> todayTasks;
    private static ArrayList<HashMap<String, Object>> tomorrowTasks;
    private static ArrayList<HashMap<String, Object>> weekTasks;
    private FloatingActionButton fabMain;
    private FloatingActionButton fabAlarm;
    private FloatingActionButton deleteTaskButton;
    private FloatingActionButton fabAdd;
    private FloatingActionButton fabVoice;
    private SearchView searchView;
    private LinearLayout mainLayout;
    private boolean listLoaded;
    private boolean fabButtonsShown;
    private int fabIconResId;
    private int defaultPhotoIconRes;
    private Drawable fabIcon;
    private Drawable defaultPhotoIcon;
    private Drawable expandIcon;
    private Drawable collapseIcon;
    private TaskAdapter adapter;
    private ArrayList<Boolean> checkedStates;
    private int completedColor;
    private int activeBackgroundColor;
    private Fade cardTransition;
    private Context context;
    private int cardBackgroundColor;
    private Activity activity;
    private int iconColor;
    private int accentColor;
    private float density;
    private View rootView;
    private int savedPosition;
    private int savedOffset;
    private float touchX;
    private float touchY;
    private WrapGridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private Animation fabOpenAnim;
    private String amLabel;
    private String pmLabel;
    private String alarmOffDescription;
    private Animation fabCloseAnim;
    private String alarmOnDescription;
    private Animation rotateForwardAnim;
    private boolean is24HourFormat;
    private Animation rotateBackwardAnim;
    private int[] priorityBackgrounds;
    private int checkboxRes;
    private ColorStateList fabTint;
    private LinearLayout.LayoutParams cardLayoutParams;
    private LinearLayout.LayoutParams expandedParams;
    private boolean firstStart = true;
    private boolean scrollEnabled = true;
    private boolean isMoving = false;
    private boolean allSelected = false;
    private boolean animateChanges = true;
    private boolean fabVisible = true;
    private int activeAlpha = 0;
    private int completedAlpha = 0;
    private int completedTextColor = Color.WHITE;

    /**
     * Always shows the main button and reads the "TaskFabButtonsShow" preference on every call.
     * When that is off and fabVisible is false, only the delete and alarm buttons are shown as
     * well. Returns false without touching any views when there is no context.
     */
    boolean toggleFabButtons() {
        if (context == null) {
            return false;
        }
        if (fabMain != null) {
            fabMain.show();
            fabButtonsShown = PreferenceHelper.getBoolean2(context, "TaskFabButtonsShow", false);
            if (fabButtonsShown) {
                deleteTaskButton.show();
                fabAdd.show();
                fabAlarm.show();
                fabVoice.show();
            } else if(!fabVisible){
                deleteTaskButton.show();
                fabAlarm.show();
            }
        }

        return true;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Checks off the main thread whether any activity handles speech recognition. The result is
     * applied on completion.
     */
    private class SpeechCheckTask extends BackgroundTask<String, String> {
        List<ResolveInfo> resolvers;

        private void onVoiceUnavailableClick(View view) {
            ((MainActivity) requireActivity()).showAboutDialog();
        }

        @Override
        public String doInBackground(String... params) {
            // Both paths return the same result. If the query throws, resolvers stays null, and
            // the resulting exception on completion is swallowed, which leaves the voice button as
            // it was.
            try {
                resolvers = context.getPackageManager()
                        .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            } catch (Throwable w) {
                return "Executed";
            }
            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            try {
                if (!activity.isFinishing()) {
                    // When no recogniser exists, the mic icon is switched to the off icon and a
                    // tap opens the about dialog instead.
                    if (resolvers.size() == 0) {
                        fabVoice.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.mic_icon_off));
                        fabVoice.setOnClickListener(v -> onVoiceUnavailableClick(v));
                    }
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Shared static state. The three indexes start at -1 and colorPriorityLow starts at -1.
     */
    public static class AlarmState {
        static int selectedIndex = -1;
        static int lastIndex = -1;
        static int anchorIndex = -1;
        static int colorText;
        static int colorPriorityLow = -1;
        static int colorSecondary;
        static int colorBackground;
    }

    private static class TaskItem {
        final int type; // 0: Header, 1: Child
        final int groupIndex;
        final int position; // group of the task, selects the header's task list
        final String title;
        final HashMap<String, Object> data;
        List<TaskItem> children; // For group headers

        TaskItem(int type, int groupIndex, int position, String title, HashMap<String, Object> data) {
            this.type = type;
            this.groupIndex = groupIndex;
            this.position = position;
            this.title = title;
            this.data = data;
        }
    }
    public class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public final List<TaskItem> items;
        int scrollState=0;
        int typeTomorrow=1;
        int typeUpcoming=2;
        int spanCount=3;
        int typePast=4;

        TaskAdapter(List<TaskItem> items){this.items=items;}

        /**
         * Collapses or expands one group header. A header whose children list is null is expanded,
         * so its task rows sit directly after it in items; a non-null list holds the rows taken
         * out while it is collapsed.
         */
        private void toggleGroup(TaskItem item, HeaderViewHolder vh, View view) {
            if (item.children == null) {
                item.children = new ArrayList<>();
                // The header's index is looked up each time because earlier groups may have been
                // collapsed or expanded since this holder was bound.
                int startIndex = items.indexOf(vh.task);
                int removed = 0;
                int i = startIndex + 1;
                // Removes every consecutive child row (type 1) that follows the header and stops
                // at the next header or the end of the list. For example, a header at 4 with three
                // tasks removes indexes 5, 6 and 7 and then reports the range (5, 3).
                while (i < items.size() && items.get(i).type == 1) {
                    TaskItem child = items.remove(i);
                    item.children.add(child);
                    removed++;
                }
                int removeStart = startIndex + 1;
                notifyItemRangeRemoved(removeStart, removed);
                vh.detailsImage.setImageDrawable(collapseIcon);
                setShowFilter(vh.task.position, false);
            } else {
                // Puts the saved children back in their original order straight after the header
                // and reports them as one inserted range. Children stays null afterwards, which
                // marks the group as expanded again.
                int insertPos = items.indexOf(vh.task) + 1;
                int startIndex = insertPos;
                for (TaskItem child : item.children) {
                    items.add(insertPos, child);
                    insertPos++;
                }
                notifyItemRangeInserted(startIndex, insertPos - startIndex);
                recyclerView.smoothScrollToPosition(startIndex);
                vh.detailsImage.setImageDrawable(expandIcon);
                item.children = null;
                setShowFilter(vh.task.position, true);
            }
        }

        public void addItem(int pos, TaskItem item) {
            items.add(pos, item);
            notifyItemInserted(pos);
        }

        /**
         * Puts a collapsed group at pos back without animation. If the item has no saved children,
         * or pos is out of range, the exception is swallowed and items is left as it was.
         */
        void expandGroup(int pos) {
            try {
                TaskItem item = items.get(pos);
                int insertPos = pos + 1;
                for (TaskItem child : item.children) {
                    items.add(insertPos, child);
                    insertPos++;
                }
                item.children = null;
                setShowFilter(item.position, true);
                notifyDataSetChanged();
            } catch (Exception e) {
            }
        }

        public void removeItem(int pos) {
            items.remove(pos);
            notifyItemRemoved(pos);
        }

        /**
         * Returns the title and body joined by a space. Headers, which have no data, and rows
         * missing either key give "".
         */
        String getItemText(int pos) {
            String text = "";
            try {
                HashMap<String, Object> data = items.get(pos).data;
                if (data != null) {
                    text = data.get("task").toString() + " " + data.get("taskBodyTxt").toString();
                }
            } catch (Exception e) {
            }
            return text;
        }

        @Override
        public int getItemCount(){return items!=null?items.size():0;}

        @Override
        public int getItemViewType(int pos){
            // Any failed lookup is reported as a header (type 0).
            try{return items.get(pos).type;}catch(Exception e){return 0;}
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            LayoutInflater inflater=LayoutInflater.from(activity);
            if(viewType==0){
                View headerView=inflater.inflate(R.layout.task_header,parent,false);
                return new HeaderViewHolder(headerView);
            }else{
                View view=inflater.inflate(R.layout.task_card,parent,false);
                return new TaskViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,int position){}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            int dynamicPos = holder.getAdapterPosition();
            if (dynamicPos == RecyclerView.NO_POSITION) dynamicPos = holder.getLayoutPosition();
            if (dynamicPos < 0) return;
            final TaskItem item = items.get(dynamicPos);

            if (item.type == 0) {
                // A header is fully rebound only when none of the payloads "0", "3" or "1" was
                // sent, so partial updates leave its title, count and click handler alone.
                if (!payloads.contains("0") && !payloads.contains("3") && !payloads.contains("1")) {
                    final HeaderViewHolder vh = (HeaderViewHolder) holder;
                    vh.task = item;
                    vh.headerTitle.setText(item.title);
                    int listSize;
                    int groupPos = dynamicPos;
                    // The group position (0 to 4) picks which static task list gives the count. It
                    // also records this header's current adapter index in the adapter field for
                    // that group. For example, the group 1 header bound at index 6 stores 6 in
                    // typeTomorrow.
                    switch (item.position) {
                        case 0: listSize = passedTasks.size(); scrollState = groupPos; break;
                        case 1: listSize = todayTasks.size(); typeTomorrow = groupPos; break;
                        case 2: listSize = tomorrowTasks.size(); typeUpcoming = groupPos; break;
                        case 3: listSize = weekTasks.size(); spanCount = groupPos; break;
                        case 4: listSize = laterTasks.size(); typePast = groupPos; break;
                        default: listSize = 0; break;
                    }
                    Drawable icon = item.children == null ? expandIcon : collapseIcon;
                    vh.detailsImage.setImageDrawable(icon);
                    String countText = "(" + listSize + ")";
                    vh.numberView.setText(countText);
                    // An empty group cannot be toggled and always shows the collapse icon,
                    // whatever its children state is.
                    if (listSize == 0) {
                        vh.headerLayout.setEnabled(false);
                        vh.detailsImage.setImageDrawable(collapseIcon);
                    } else {
                        vh.headerLayout.setEnabled(true);
                        vh.headerLayout.setOnClickListener(v -> toggleGroup(item, vh, v));
                    }
                }
            } else if (item.type == 1) {
                if (item.data == null) return;
                TaskViewHolder holder1 = (TaskViewHolder) holder;
                if (allSelected) {
                    holder1.selectCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder1.selectCheckBox.setVisibility(View.GONE);
                    holder1.selectCheckBox.setChecked(false);
                }
                // The child's index in the selection list comes from its adapter position. Indexes
                // at or beyond checkedStates leave the box unchecked instead of throwing.
                int adjusted = toAdapterPosition(dynamicPos, item.position);
                int childIndex = adjusted - item.position - 1;
                if (checkedStates != null && childIndex < checkedStates.size()) {
                    try {
                        holder1.selectCheckBox.setChecked(checkedStates.get(childIndex));
                    }catch (Exception e){
                        holder1.selectCheckBox.setChecked(false);
                    }
                } else {
                    holder1.selectCheckBox.setChecked(false);
                }
                // Payload "1" refreshes only the selection checkbox and skips all the other card
                // content below.
                if (!payloads.contains("1")) {
                    try {
                        // The "photo" value is cast to Integer. A missing or non-integer value
                        // falls back to the previously loaded default icon, which may still be
                        // null before the first successful load.
                        if ((Integer) item.data.get("photo") == 1) {
                            fabIcon = ContextCompat.getDrawable(context, fabIconResId);
                            holder1.photoIcon.setImageDrawable(fabIcon);
                        }else{
                            defaultPhotoIcon = ContextCompat.getDrawable(context, defaultPhotoIconRes);
                            holder1.photoIcon.setImageDrawable(defaultPhotoIcon);
                        }
                    }catch (Exception e){
                        holder1.photoIcon.setImageDrawable(defaultPhotoIcon);
                    }

                    try {
                        // TaskActivate 0 draws the card as active: no strike-through, accent
                        // colours and fully opaque icons. Any other value draws it struck through
                        // and dimmed. If the value is missing or not an Integer, the toggle is
                        // shown unchecked and the styling is skipped.
                        int state = (Integer) item.data.get("TaskActivate");

                        try {
                            if (state == 0) {
                                // Alphas left at 0 are set here on first use: 255 for active cards
                                // and 155 for completed ones. A non-zero value set elsewhere is
                                // kept.
                                if (activeAlpha == 0) {
                                    activeAlpha = 255;
                                }
                                holder1.titleView.setPaintFlags(holder1.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                                holder1.timeView.setTextColor(iconColor);
                                holder1.titleView.setTextColor(accentColor);
                                holder1.bodyView.setTextColor(accentColor);
                                holder1.alarmIcon.setImageAlpha(activeAlpha);
                                holder1.notifIcon.setImageAlpha(activeAlpha);
                                holder1.noteIcon.setImageAlpha(activeAlpha);
                                holder1.repeatIcon.setImageAlpha(activeAlpha);
                                holder1.photoIcon.setImageAlpha(activeAlpha);
                                holder1.actionIcon.setImageAlpha(activeAlpha);
                                holder1.menuIcon.setImageAlpha(activeAlpha);
                                holder1.repeatView.setTextColor(accentColor);
                                holder1.cardLayout.setBackgroundColor(cardBackgroundColor);
                                holder1.activateToggle.setContentDescription(alarmOffDescription);
                            } else {
                                if (completedAlpha == 0) {
                                    completedAlpha = 155;
                                }
                                holder1.titleView.setPaintFlags(holder1.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                holder1.timeView.setTextColor(completedColor);
                                holder1.alarmIcon.setColorFilter(completedColor);
                                holder1.notifIcon.setColorFilter(completedColor);
                                holder1.noteIcon.setColorFilter(completedColor);

                                holder1.titleView.setTextColor(completedTextColor);
                                holder1.bodyView.setTextColor(completedTextColor);
                                holder1.alarmIcon.setImageAlpha(completedAlpha);
                                holder1.notifIcon.setImageAlpha(completedAlpha);
                                holder1.noteIcon.setImageAlpha(completedAlpha);
                                holder1.repeatIcon.setImageAlpha(completedAlpha);
                                holder1.photoIcon.setImageAlpha(completedAlpha);
                                holder1.actionIcon.setImageAlpha(completedAlpha);
                                holder1.menuIcon.setImageAlpha(completedAlpha);
                                holder1.repeatView.setTextColor(completedTextColor);
                                holder1.cardLayout.setBackgroundColor(activeBackgroundColor);
                                holder1.activateToggle.setContentDescription(alarmOnDescription);
                            }
                        }catch (Throwable t){

                        }

                        holder1.activateToggle.setChecked(state == 0, false);
                    }catch (Exception e){
                        holder1.activateToggle.setChecked(false, false);
                    }
                    int priority = (Integer) item.data.get("TaskPriority");
                    // Priority 6 uses the separate checkbox background. Every other value is used
                    // directly as an index into priorityBackgrounds, so it must be within that
                    // array's bounds.
                    if (priority == 6) {
                        holder1.priorityFrame.setBackgroundResource(checkboxRes);
                    }else{
                        holder1.priorityFrame.setBackgroundResource(priorityBackgrounds[priority]);
                    }
                    holder1.titleView.setText(item.data.get("task").toString());
                    String taskDesc = item.data.get("taskBodyTxt").toString();
                    holder1.bodyView.setText(taskDesc);
                    // An empty description hides the body line entirely instead of leaving a blank
                    // row.
                    if (taskDesc.length() > 0){
                        holder1.bodyView.setVisibility(View.VISIBLE);
                    }else{
                        holder1.bodyView.setVisibility(View.GONE);
                    }
                    int isExpanded = Integer.parseInt(item.data.get("TaskState").toString());
                    if (isExpanded == 0) {
                        holder1.stateView.setVisibility(View.GONE);
                    } else {
                        // The fade is built once and reused by every card. It runs on the state
                        // view only when the card is expanded.
                        if (cardTransition == null) {
                            cardTransition = new Fade(Fade.IN);
                            cardTransition.setStartDelay(100);
                            cardTransition.setDuration(100);
                        }
                        TransitionManager.beginDelayedTransition(holder1.stateView, cardTransition);
                        holder1.stateView.setVisibility(View.VISIBLE);
                    }
                    String time = item.data.get("taskTime").toString();
                    String color = item.data.get("taskDay").toString();
                    // Converts the stored 24-hour time to 12-hour form. An optional leading day
                    // word, separated by a space, is kept. For example, "Mon 14:05" becomes "Mon
                    // 2:05 PM" (note the two spaces), "00:30" becomes " 12:30 AM" and "12:15"
                    // becomes " 12:15 PM".
                    if(!is24HourFormat){
                        String day = "";
                        String[] split = time.split(" ");
                        if(split.length > 1) {
                            day = split[0];
                            time = split[1];
                        }
                        String hour = time.substring(0, 2);
                        String minute = time.substring(2);
                        int hourInt;
                        // When the first two characters do not parse, as with "9:30", the hour is
                        // taken as a single digit and the rest (":30") is kept as the minute part.
                        try {
                            hourInt = Integer.parseInt(hour);
                        }catch (Exception e){
                            hour = time.substring(0, 1);
                            hourInt = Integer.parseInt(hour);
                            minute = time.substring(1);
                        }
                        String amOrPm = amLabel;
                        if (hourInt == 0) {
                            hour = "12";
                        } else if (hourInt >= 12) {
                            amOrPm = pmLabel;
                            if (hourInt > 12) {
                                hourInt -= 12;
                            }
                            hour = String.valueOf(hourInt);
                        }
                        // Reparsing the hour drops a leading zero, so "09" is shown as "9".
                        time = (day.length() > 0 ? day + " " : day) + " " + String.format(Locale.US, "%d", Integer.parseInt(hour)) + minute + " " + amOrPm;
                    }
                    // The day label and the time are joined by three spaces. With no day label,
                    // only the time is shown.
                    color = (color.length() > 0 ? color + "   " : color) + time;
                    holder1.timeView.setText(color);
                    holder1.timeView.setSelected(true);
                    String repeatMode = "";
                    try {
                        repeatMode = item.data.get("taskRepeat").toString();
                    }catch (Exception ignore){

                    }

                    holder1.repeatView.setText(repeatMode);
                    if (repeatMode.length() == 0) {
                        holder1.repeatIcon.setVisibility(View.GONE);
                    } else {
                        holder1.repeatIcon.setVisibility(View.VISIBLE);
                    }
                    // Rows in group 0 never show the activate toggle.
                    if(item.position == 0){
                        holder1.activateToggle.setVisibility(View.GONE);
                    }else{
                        holder1.activateToggle.setVisibility(View.VISIBLE);
                    }

                    try {
                        // AlarmOrNotif selects the card's icon set. 0 shows the notification icon,
                        // 1 shows the alarm icon, and any other value is treated as a note: the
                        // time line is replaced by the description and the repeat text is hidden
                        // but still takes up space. A missing value leaves the previous visibility
                        // in place.
                        int type = Integer.parseInt(item.data.get("AlarmOrNotif").toString());
                        switch (type) {
                            case 0:
                                holder1.alarmIcon.setVisibility(View.GONE);
                                holder1.noteIcon.setVisibility(View.GONE);
                                holder1.notifIcon.setVisibility(View.VISIBLE);
                                holder1.timeView.setVisibility(View.VISIBLE);
                                holder1.repeatView.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                holder1.notifIcon.setVisibility(View.GONE);
                                holder1.noteIcon.setVisibility(View.GONE);
                                holder1.alarmIcon.setVisibility(View.VISIBLE);
                                holder1.repeatView.setVisibility(View.VISIBLE);
                                break;
                            default:
                                holder1.alarmIcon.setVisibility(View.GONE);
                                holder1.notifIcon.setVisibility(View.GONE);
                                holder1.repeatIcon.setVisibility(View.GONE);
                                holder1.repeatView.setVisibility(View.INVISIBLE);
                                holder1.noteIcon.setVisibility(View.VISIBLE);
                                holder1.timeView.setText(taskDesc);
                                break;
                        }
                    }catch (Exception e){

                    }

                    try {
                        // Search-matched rows use the expanded layout params only while the query
                        // is longer than one character. All other rows, and rows with no "Search"
                        // value, get the normal card params.
                        int search = (Integer) item.data.get("Search");
                        if (search == 1) {
                            if (searchView.getQuery().toString().length() > 1) {
                                holder1.priorityFrame.setLayoutParams(expandedParams);
                            } else {
                                holder1.priorityFrame.setLayoutParams(cardLayoutParams);
                            }
                        } else {
                            holder1.priorityFrame.setLayoutParams(cardLayoutParams);
                        }
                    }catch (Exception e){

                    }
                }
            }
        }
    }

    private static class ClearTextLongClickListener implements View.OnLongClickListener {
        private final CheckBox checkBox;
        private final EditText editText;

        ClearTextLongClickListener(CheckBox checkBox, EditText editText) {
            this.checkBox = checkBox;
            this.editText = editText;
        }

        /**
         * Clears the text only while the checkbox is checked. Returning false leaves the long
         * press unconsumed.
         */
        @Override
        public boolean onLongClick(View v) {
            if (checkBox.isChecked()) {
                editText.setText("");
            }
            return false;
        }
    }

    private static class ClearTextClickListener implements View.OnClickListener {
        private final EditText editText;

        ClearTextClickListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onClick(View v) {
            editText.setText("");
        }
    }

    private static class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
        private final CheckBox checkBox;
        private final EditText editText;
        private final ImageView imageView;

        VisibilityToggleListener(CheckBox checkBox, EditText editText, ImageView imageView) {
            this.checkBox = checkBox;
            this.editText = editText;
            this.imageView = imageView;
        }

        /**
         * Reads the checkbox's own state instead of isChecked. When it is hidden, the text field
         * stops taking space and the image keeps its space.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (checkBox.isChecked()) {
                editText.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
            }else{
                editText.setVisibility(View.GONE);
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private static class AppendTextClickListener implements View.OnClickListener {

        private final EditText sourceEdit;
        private final EditText targetEdit;

        AppendTextClickListener(EditText sourceEdit, EditText targetEdit) {
            this.sourceEdit = sourceEdit;
            this.targetEdit = targetEdit;
        }

        @Override
        public void onClick(View v) {
            String text = sourceEdit.getText().toString();
            String hint = targetEdit.getText().toString();
            if (text.length() > 0) {
                hint = hint + " " + text;
                targetEdit.setText(hint);
            }
        }

    }

    private static class NoOpCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    private static class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }
}
