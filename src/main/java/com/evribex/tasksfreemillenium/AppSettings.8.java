package com.evribex.tasksfreemillenium;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.zagum.switchicon.SwitchIconView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that lists tasks and drives the floating action buttons; check state, scroll direction
 * and the "TaskFabButtonsShow" preference decide which buttons are visible.
 */
public class AppSettings extends Fragment {

    /**
     * Static, so the flag is shared by every instance of this fragment rather than held per
     * instance.
     */
    static boolean isResumed;
    private FloatingActionButton deleteTaskButton, fabVoice, fabAlarm, fabAdd;
    private boolean fabVisible = true;
    private WrapGridLayoutManager gridLayoutManager;
    /**
     * Number of checked tasks seen at the last check change; onCheckChanged compares the new total
     * against it to spot the first check and the last uncheck.
     */
    private int checkedCount;
    private boolean fabButtonsShown;
    /**
     * Cleared after the first check change is handled, so the margin test in onCheckChanged runs
     * only once per fragment instance.
     */
    private boolean firstCheck = true;
    private boolean editMode = false;
    private int currentIndex;

    private Drawable rowBackground;
    private Typeface textTypeface, labelFont;

    private View rootView;
    private ArrayList<Boolean> checkedStates;
    private int accentColor, iconColor, shadowMode;

    private static final String PHOTO = "photo";

    private ColorStateList colorStateList;


    /**
     * Static lists, so their contents are shared by all instances and outlive any single fragment.
     */
    private static ArrayList<HashMap<String, Object>> passedTasks;
    private static ArrayList<HashMap<String, Object>> todayTasks;
    private static ArrayList<HashMap<String, Object>> tomorrowTasks;
    private static ArrayList<HashMap<String, Object>> laterTasks;

    private float headerSize, sizeSmall, bodySize, repeatSize, dimAlpha, scaleFactor;

    private Activity activity;
    private Context context;

    private Animation fab4ShowAnim, fab3HideAnim;
    private boolean compactMode = true;

    private float dragStartY;

    /**
     * One row of the list: groupIndex is resolved through findTaskPosition, position is the index
     * within its group, and children is not set by the constructor.
     */
    private static class TaskItem {
        final int type;
        final int groupIndex;
        final int position;
        final String title;
        final HashMap<String, Object> data;
        List<TaskItem> children;

        TaskItem(int type, int groupIndex, int position, String title, HashMap<String, Object> data) {
            this.type = type;
            this.groupIndex = groupIndex;
            this.position = position;
            this.title = title;
            this.data = data;
        }
    }

    /**
     * Adapter over a flat list of header and task rows; items is final, so the list object is
     * fixed while its contents may change.
     */
    public class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final List<TaskItem> items;
        int scrollState = 0;
        int spanCount = 3;
        /**
         * Lets nested holders reach the enclosing fragment instance explicitly.
         */
        AppSettings getAppSettings() {
            return AppSettings.this;
        }
    private class TaskViewHolder extends RecyclerView.ViewHolder {
            final CardView taskCard;
            final LinearLayout mainLayout;
            final ImageView photoView;
            final LinearLayout detailsLayout;
            final ImageView alarmIcon, notifIcon, noteIcon;
            final ImageView deleteButton, modifyButton;
            final SwitchIconView activateSwitch;
            final ImageView repeatIcon;
            final TextView titleView, bodyView, timeView, repeatView;
            final CheckBox checkBox;


            @SuppressLint("NewApi")
            TaskViewHolder(View itemView) {
                super(itemView);

                taskCard = itemView.findViewById(R.id.TaskCardView);
                mainLayout = itemView.findViewById(R.id.TaskLayMain);
                photoView = itemView.findViewById(R.id.photo);
                detailsLayout = itemView.findViewById(R.id.Taskdetails);

                alarmIcon = itemView.findViewById(R.id.TaskAlarmIcon);
                notifIcon = itemView.findViewById(R.id.TaskNotifIcon);
                noteIcon = itemView.findViewById(R.id.TaskNoteIcon);

                deleteButton = itemView.findViewById(R.id.btnTaskDel);
                modifyButton = itemView.findViewById(R.id.btnTaskModify);
                activateSwitch = itemView.findViewById(R.id.TaskActivate);
                repeatIcon = itemView.findViewById(R.id.RepeatIcon);

                titleView = itemView.findViewById(R.id.Task);
                bodyView = itemView.findViewById(R.id.TaskBody);
                timeView = itemView.findViewById(R.id.TaskTime);
                repeatView = itemView.findViewById(R.id.TaskRepeat);

                checkBox = itemView.findViewById(R.id.TaskCheckBox);

                titleView.setTypeface(textTypeface);
                bodyView.setTypeface(textTypeface);
                timeView.setTypeface(labelFont);
                repeatView.setTypeface(textTypeface);

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimAlpha);
                bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodySize);
                timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeSmall);
                repeatView.setTextSize(TypedValue.COMPLEX_UNIT_PX, repeatSize);


                // Text shadows only for modes 1 and 3, while any mode above 0 tints the icons;
                // mode 2, for example, tints icons but draws no shadow.
                if (shadowMode == 1 || shadowMode == 3) {
                    titleView.setShadowLayer(1, accentColor, 0, 0);
                    bodyView.setShadowLayer(1, accentColor, 0, 0);
                    timeView.setShadowLayer(1, accentColor, 0, 0);
                    repeatView.setShadowLayer(1, accentColor, 0, 0);
                }
                if (shadowMode > 0) {
                    // Any exception while tinting is swallowed, so a failure leaves default tints
                    // instead of aborting holder creation.
                    try {
                        photoView.setColorFilter(iconColor);
                        deleteButton.setColorFilter(iconColor);
                        modifyButton.setColorFilter(iconColor);
                        if (compactMode) {
                            // Built lazily once and then reused by every holder, since the tint
                            // depends only on iconColor.
                            if (colorStateList == null) {
                                colorStateList = UiUtils.createCheckedColorStateList(iconColor, iconColor);
                            }
                            checkBox.setButtonTintList(colorStateList);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Status icons are tinted whatever the shadow mode is, unlike the buttons above.
                final int iconTint = iconColor;
                alarmIcon.setColorFilter(iconTint);
                notifIcon.setColorFilter(iconTint);
                noteIcon.setColorFilter(iconTint);
                repeatIcon.setColorFilter(accentColor);

                modifyButton.setOnClickListener(v -> onModifyClick(v));
                photoView.setOnClickListener(v -> onPhotoClick(v));
                activateSwitch.setOnClickListener(v -> onActivateClick(v));
                deleteButton.setOnClickListener(v -> onDeleteClick(v));

                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(buttonView, isChecked));
            }

            /**
             * Adapter position is NO_POSITION while an update is pending, so this falls back to
             * the layout position; it can still be NO_POSITION, which is why every caller checks
             * it.
             */
            private int getItemPosition() {
                final int itemAdapterPosition = getAdapterPosition();

                return itemAdapterPosition == RecyclerView.NO_POSITION
                        ? getLayoutPosition()
                        : itemAdapterPosition;
            }

            private void onModifyClick(View v) {
                int res = -1;
                int position = getItemPosition();
                // Also bounds-checked against items because the position may be stale after the
                // list shrinks.
                if (position != RecyclerView.NO_POSITION && items != null && position < items.size()) {
                    TaskItem task = items.get(position);
                    int itemIndex = task.position;
                    int taskPos = findTaskPosition(task.groupIndex);
                    // A negative result from findTaskPosition means the group was not found, and
                    // the click is ignored.
                    if (taskPos > -1) {
                        try {
                            //noinspection ConstantConditions
                            res = (int) task.data.get(PHOTO);
                            //noinspection ConstantConditions
                            if (task.data.get("taskBodyTxt").toString().isEmpty()) {
                                res = 0;
                            }
                        } catch (Exception ignored) {
                        }
                        // Disabled for 1000 ms so a quick double tap cannot open the editor twice.
                        modifyButton.setEnabled(false);
                        openTaskEditor(taskPos, position, itemIndex, res);
                        modifyButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                modifyButton.setEnabled(true);
                            }
                        }, 1000);
                    }
                }
            }

            private void onPhotoClick(View v) {
                int position = getItemPosition();
                if (position != RecyclerView.NO_POSITION && items != null && position < items.size()) {
                    TaskItem task = items.get(position);
                    int itemIndex = task.position;
                    int taskPos = findTaskPosition(task.groupIndex);
                    if (taskPos > -1) {
                        getAppSettings().toggleTaskState(taskPos, position, itemIndex, items);
                    }
                }
            }

            private void onActivateClick(View v) {
                int position = getItemPosition();
                if (position != RecyclerView.NO_POSITION && items != null && position < items.size()) {
                    TaskItem task = items.get(position);
                    int itemIndex = task.position;
                    int taskPos = findTaskPosition(task.groupIndex);
                    if (taskPos > -1) {
                        try {
                            activateSwitch.j(true);
                            getAppSettings().refreshTaskAt(taskPos, position, itemIndex, items);
                        } catch (Exception ignored) {
                        }
                    }
                    // Interstitial is offered only when "SoundMute" is false; a host that is not
                    // MainActivity throws and is swallowed.
                    if (!PreferenceHelper.getBoolean2(context, "SoundMute", false)) {
                        try {
                           ((MainActivity) requireActivity()).maybeShowInterstitial(context, 0);

                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            private void onDeleteClick(View v) {
                int position = getItemPosition();
                if (position != RecyclerView.NO_POSITION && items != null && position < items.size()) {
                    TaskItem task = items.get(position);
                    int itemIndex = task.position;
                    int taskPos = findTaskPosition(task.groupIndex);
                    if (taskPos > -1) {
                        deleteTask(context, taskPos, position, itemIndex, items);
                    }
                }
            }

            private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
                int position = getItemPosition();
                if (position != RecyclerView.NO_POSITION && items != null && position < items.size()) {
                    TaskItem task = items.get(position);
                    int taskPos = findTaskPosition(task.groupIndex);
                    // checkedStates is indexed by the group position from findTaskPosition, not by
                    // the adapter position.
                    if (taskPos != -1 && checkedStates != null && taskPos < checkedStates.size()) {
                        checkedStates.set(taskPos, isChecked);

                        // The preference is reread on every change, so toggling it takes effect on
                        // the next check without recreating the fragment.
                        fabButtonsShown = PreferenceHelper.getBoolean2(context, "TaskFabButtonsShow", false);
                        int checkedTotal = 0;
                        // Recounted from scratch each time instead of adjusted by one, so the
                        // total cannot drift from the stored states.
                        for (Boolean state : checkedStates) {
                            if (state) {
                                checkedTotal++;
                            }
                        }
                        // 1: the first task got checked, 2: the last checked task got unchecked
                        int action = 0;
                        // Compared against the previous count: going from 0 to 2 or more in one
                        // change still counts as the first check.
                        if (checkedTotal > checkedCount && checkedCount == 0) {
                            action = 1;
                        }
                        // Only a drop from exactly 1 counts; going from 3 to 2 leaves action 0.
                        if (checkedTotal < checkedCount && checkedCount == 1) {
                            action = 2;
                        }
                        // On the first event, checks may already exist from before, so the count
                        // test alone misses the first check; a zero right margin on the delete
                        // button forces action 1.
                        if (firstCheck) {
                            if (isChecked && checkedCount > 0) {
                                try {
                                    if (((FrameLayout.LayoutParams) deleteTaskButton.getLayoutParams()).rightMargin == 0) {
                                        action = 1;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            firstCheck = false;
                        }
                        // Updated only after action is decided, because the tests above need the
                        // previous count.
                        checkedCount = checkedTotal;

                        // Menu animations run only when the buttons are not pinned visible by the
                        // preference.
                        if (action == 1 && !fabButtonsShown) {
                            // Skipped when fabAlarm is already shown, so repeated checks do not
                            // replay the show animation.
                            if (fabAlarm != null && !fabAlarm.isShown()) {
                                fabVisible = false;
                                showFabButtons();
                                animateFabMenu(deleteTaskButton, fabVoice, fabAlarm, fabAdd, 1);
                            }
                        } else if (action == 2 && !fabButtonsShown) {
                            fabVisible = true;
                            animateFabs(deleteTaskButton, fabVoice, fabAlarm, fabAdd, 1);
                        }
                    }
                }
            }

        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            final LinearLayout headerLayout;
            final ImageView detailsImage;
            final TextView headerTitle;
            final TextView numberView;
            TaskItem task;

            HeaderViewHolder(View itemView) {
                super(itemView);
                headerLayout = itemView.findViewById(R.id.HeaderLayout);
                detailsImage = itemView.findViewById(R.id.TaskDetailsImg);
                headerTitle = itemView.findViewById(R.id.TaskHeaderTitle);
                numberView = itemView.findViewById(R.id.TaskNumber);

                headerTitle.setTextColor(accentColor);
                detailsImage.setColorFilter(accentColor);
                numberView.setTextColor(accentColor);

                headerTitle.setTypeface(labelFont);
                numberView.setTypeface(labelFont);

                headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize);
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize);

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

        @Override
        public boolean onLongClick(View view) {
            // Long press clears the text only while the box is checked; returning false leaves the
            // event unconsumed, so the view's normal long-press handling still runs.
            if (checkBox.isChecked()) {
                editText.setText("");
            }
            return false;
        }

    }

    private static class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }
    /**
     * Hides the buttons while scrolling down and shows them while scrolling up; the isShown test
     * on primaryFab keeps each step from repeating during one scroll.
     */
    private class FabScrollListener extends RecyclerView.OnScrollListener {
        final Context context;
        boolean fabsPrefOn;
        final FloatingActionButton primaryFab, secondaryFab, tertiaryFab, quaternaryFab, extraFab;

        FabScrollListener(Context context, FloatingActionButton primaryFab, FloatingActionButton secondaryFab,
                          FloatingActionButton tertiaryFab, FloatingActionButton quaternaryFab,
                          FloatingActionButton extraFab) {
            this.context = context;
            this.primaryFab = primaryFab;
            this.secondaryFab = secondaryFab;
            this.tertiaryFab = tertiaryFab;
            this.quaternaryFab = quaternaryFab;
            this.extraFab = extraFab;
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0 && primaryFab.isShown()) {
                // The assignment inside the condition stores the preference in fabsPrefOn on each
                // direction change.
                if (fabsPrefOn = PreferenceHelper.getBoolean2(context, "TaskFabButtonsShow", false)) {
                    primaryFab.hide();
                    secondaryFab.hide();
                    tertiaryFab.hide();
                    quaternaryFab.hide();
                } else if (!fabVisible) {
                    primaryFab.hide();
                    quaternaryFab.hide();
                }
                // extraFab hides and shows on every direction change whatever the preference says.
                extraFab.hide();

            } else if (dy < 0 && !primaryFab.isShown()) {
                if (fabsPrefOn = PreferenceHelper.getBoolean2(context, "TaskFabButtonsShow", false)) {
                    primaryFab.show();
                    secondaryFab.show();
                    tertiaryFab.show();
                    quaternaryFab.show();
                } else if (!fabVisible) {
                    primaryFab.show();
                    quaternaryFab.show();
                }
                extraFab.show();
            }
        }
    }
}
