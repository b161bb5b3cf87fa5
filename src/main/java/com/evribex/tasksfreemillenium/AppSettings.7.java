package com.evribex.tasksfreemillenium;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evribex.tasksfreemillenium.helper.WrapGridLayoutManager;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AppSettings extends Fragment{



    private class SpeechCheckTask extends BackgroundTask<String,String> {

        List<ResolveInfo> resolvers;

        private void onMicClick(View view) {
            ((MainActivity)requireActivity()).showAboutDialog();
        }

        @Override
        public String doInBackground(String... params) {
            try {
                // Test if RecognizerIntent exists
                PackageManager packageManager = context.getPackageManager();
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // Looks for any activity that can handle speech recognition; an empty list means
                // none is installed.
                resolvers = packageManager.queryIntentActivities(intent, 0);
            } catch (Throwable e) {
            }

            return "Executed";
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // Results that arrive after the activity starts finishing are dropped so that no
                // view is touched.
                if( activity.isFinishing())
                    return;
                // No speech recognizer installed
                if (resolvers.size() == 0) {
                    fabVoice.setImageDrawable(ContextCompat.getDrawable(context,2131230956));
                    fabVoice.setOnClickListener(view -> onMicClick(view));
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // These statics and fields are reset so that a later instance starts with default button
        // color and visible buttons.
        buttonTextColor = 0;
        fabVisible = true;
        isCreated = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        onConfigurationChanged(context.getResources().getConfiguration());
        // A lastIndex above -1 means the checked-state list must be rebuilt and all selection
        // cleared; the marker is reset so this runs once.
        if(AlarmStateHolder.lastIndex > -1){


            ensureCheckedListSize(true);
            checkedCount = 0;
            allSelected = false;

            AlarmStateHolder.lastIndex = -1;
        }
        try {
            // The edit id is removed from the intent after it is read so that the same task is not
            // handled again on the next resume.
            editTaskId = activity.getIntent().getIntExtra("TaskEditID", 0);
            if(editTaskId > 0) {
                try {
                    activity.getIntent().removeExtra("TaskEditID");
                } catch (Exception ignored){}
            }
        } catch (Exception e) {
            editTaskId = 0;
        }

        // A stored id in the state holder is used only when the intent gave none.
        if(AlarmStateHolder.colorSecondary > 0 && editTaskId==0){
            editTaskId = AlarmStateHolder.colorSecondary;
        }
        if(editTaskId > 0) {
            removeTaskAt(editTaskId);
        }

        applyPendingChange();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable ignored) {}
    }

    private boolean is24HourFormat;
    private String amLabel;
    private String pmLabel;
    private int defaultPhotoIconRes;
    private Drawable defaultPhotoIcon;
    private boolean fabButtonsShown;
    private ColorStateList colorStateList;
    private boolean searchActive;
    private String activatedText;
    private String disabledText;
    private Typeface labelFont;
    private Typeface textTypeface;
    private String abortText;
    private float dragStartY;
    private int completedColor;
    private int shadowMode;
    private int cardBackgroundColor;
    private int activeBackgroundColor;
    private String deleteText;
    private int buttonTextColor;
    private int accentColor;
    private int iconColor;
    private float scaleFactor;
    private int[] priorityBackgrounds;
    private int checkboxRes;
    private Drawable fabIcon;
    private int fabIconResId;
    private Drawable fabIconSecondary;
    private Drawable collapseIcon;
    private int lastPosition;
    private WrapGridLayoutManager gridLayoutManager;
    private LinearLayout.LayoutParams cardLayoutParams;
    private LinearLayout.LayoutParams expandedParams;
    private float bodySize;
    private float sizeSmall;
    private float repeatSize;
    private float headerSize;
    private int dayMode;
    private int spanCount;
    private float dimAlpha;
    private FloatingActionButton fabMain;
    private FloatingActionButton deleteTaskButton;
    private FloatingActionButton fabVoice;
    private FloatingActionButton fabAlarm;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private View rootView;
    static boolean isResumed;
    static boolean isCreated;
    private List<TaskItem> taskItems;
    private TaskAdapter adapter;

    private int checkedCount;

    private int editTaskId;
    private LinearLayout bottomLayout;
    private Context context;
    private FloatingActionButton fabAdd;
    private boolean fabVisible = true;
    private boolean compactMode = true;
    private boolean autoRefresh = true;
    private boolean allSelected = false;
    private int buttonTintColor = Color.WHITE;
    private int completedTextColor = Color.WHITE;
    private float textSize;
    private float checkBoxTextSize;
    private Activity activity;
    private static ArrayList<HashMap<String, Object>> laterTasks;
    private static ArrayList<HashMap<String, Object>> passedTasks;
    private static ArrayList<HashMap<String, Object>> todayTasks;
    private static ArrayList<HashMap<String, Object>> tomorrowTasks;
    private static ArrayList<HashMap<String, Object>> weekTasks;
    private Animation fab1ShowAnim, fab1HideAnim;
    private Animation fab2ShowAnim, fab2HideAnim;
    private Animation slideAnimation, fab3HideAnim;
    private Animation fab4ShowAnim, fab4HideAnim;
    private boolean showPassedTasks;
    private boolean showTodayTasks;
    private boolean showTomorrowTasks;
    private boolean showWeekTasks;
    private boolean showLaterTasks;

    public static class AlarmStateHolder {
        static int colorText = 0;
        static int anchorIndex = -1;
        static int selectedIndex = -1;
        static int colorPriorityLow = -1;

        static int colorSecondary = 0;
        static int colorBackground = 0;

        static int lastIndex = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // With no container there is nothing to attach to, so no view is created.
        if (null == container)
            return null;

        // The view is inflated and set up only once; later calls reuse it and detach it from its
        // old parent so it can be attached again.
        if(this.rootView == null){
            this.rootView = inflater.inflate(
                    R.layout.task_fragment,
                    container, false);



            super.onCreate(savedInstanceState);
            isCreated = true;


            activity = getLifecycleActivity();
            Objects.requireNonNull(activity);
            context = activity.getApplicationContext();



            compactMode = isLollipopOrNewer();


            // One grid column is budgeted at 265 density-independent pixels, converted here to
            // physical pixels for the current screen density.
            float tempValue = 265 * context.getResources().getDisplayMetrics().density;
            int width = ThemeUtils.getScreenSize(activity,false);
            int height = ThemeUtils.getScreenSize(activity,true);

            // The shorter screen side is divided into tenths with integer division before widening
            // to float, so a 1080 by 1920 screen gives 108; the two values below are then 194.4
            // and 388.8 pixels.
            float min = (width > height) ? height / 10 : width / 10;
            dragStartY = 1.8f * min;
            scaleFactor = 3.6f * min;

            // Columns and rows that fit at 265 dp each; after the swap below dayMode always holds
            // the smaller of the two counts whatever the orientation.
            this.dayMode = (int) (width / tempValue);
            lastPosition = (int) (height / tempValue);
            if (dayMode > lastPosition) {
                this.dayMode = lastPosition;
                lastPosition = (int) (width / tempValue);
            }

            if (dayMode > 2)
                this.dayMode -= 1;

            if (lastPosition > 3)
                lastPosition -= 1;

            is24HourFormat = PreferenceStore.getBoolean2(context,"TimeFormat", true);

            String[] ampmStrings = new DateFormatSymbols().getAmPmStrings();
            this.amLabel = ampmStrings[0];
            this.pmLabel = ampmStrings[1];
            this.abortText = this.getString(R.string.Abort);
            this.deleteText = this.getString(R.string.Delete);
            this.activatedText = this.getString(R.string.Activated);
            this.disabledText = this.getString(R.string.Disabled);


            fab1ShowAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab1_show);
            fab1HideAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab1_hide);
            fab2ShowAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab2_show);
            fab2HideAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab2_hide);
            slideAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fab3_show);
            fab3HideAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab3_hide);
            fab4ShowAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab4_show);
            fab4HideAnim = AnimationUtils.loadAnimation(this.context, R.anim.fab4_hide);


            this.fabIconResId = 2131231069;
            this.fabIcon = ContextCompat.getDrawable(this.context,fabIconResId);
            // Two drawables come from the same resource so that the second can be tinted with the
            // accent color while the first stays untinted.
            this.fabIconSecondary = ContextCompat.getDrawable(this.context,fabIconResId);
            defaultPhotoIconRes = 2131230951;
            defaultPhotoIcon = ContextCompat.getDrawable(this.context,defaultPhotoIconRes);
            collapseIcon = ContextCompat.getDrawable(this.context,defaultPhotoIconRes);
            priorityBackgrounds = new int[]{R.drawable.layout_task_bg1, R.drawable.layout_task_bg2,
                    R.drawable.layout_task_bg3, R.drawable.layout_task_bg4, R.drawable.layout_task_bg5,
                    R.drawable.layout_task_bg6, R.drawable.layout_task_bg1, R.drawable.layout_task_bg7,
                    R.drawable.layout_task_bg8, R.drawable.layout_task_bg9, R.drawable.layout_task_bg10,
                    R.drawable.layout_task_bg11, R.drawable.layout_task_bg12
            };

            this.checkboxRes = R.drawable.layout_checkbox2;
            cardLayoutParams = new LinearLayout.LayoutParams(-1, -2);
            expandedParams = new LinearLayout.LayoutParams(-1, -2);



            int cardPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0F, context.getResources().getDisplayMetrics());
            int lClickIndex = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, context.getResources().getDisplayMetrics());
            cardLayoutParams.setMargins(lClickIndex, cardPadding, lClickIndex, cardPadding);

            expandedParams.height = 0;
            // This read's result is discarded; the title color index is read again further down.
            PreferenceStore.getInt2(this.context,"TitlesColor", 20);
            int titleSizeIndex = PreferenceStore.getInt2(this.context,"TitlesSize", 6);
            int bodySizeIndex = PreferenceStore.getInt2(this.context,"TextSize", 3);
            TypedArray textSizeArray = this.context.getResources().obtainTypedArray(R.array.TextSizes);
            // Size indexes from preferences pick entries of the TextSizes array, falling back to
            // the given dimensions when the entry is not a resource.
            int smallTextSizeRes = textSizeArray.getResourceId(bodySizeIndex, R.dimen.text_size5);
            this.checkBoxTextSize = this.context.getResources().getDimension(smallTextSizeRes);
            int mediumTextSizeRes = textSizeArray.getResourceId(titleSizeIndex, R.dimen.text_size6);
            // The typed array is recycled once its entries are read; its indexes cannot be read
            // after this call.
            textSizeArray.recycle();
            this.textSize = this.context.getResources().getDimension(mediumTextSizeRes);
            int titleFontIndex = PreferenceStore.getInt2(this.context,"TitlesFont", 1);
            int bodyFontIndex = PreferenceStore.getInt2(this.context,"TextFont", 1);
            String[] fontNames = this.context.getResources().getStringArray(R.array.TextFontArray);
            this.labelFont = ThemeUtils.loadFont(titleFontIndex, this.context, fontNames);
            this.textTypeface = ThemeUtils.loadFont(bodyFontIndex, this.context, fontNames);
            this.shadowMode = PreferenceStore.getInt2(this.context,"TextColor", 0);
            int titleColorIndex = PreferenceStore.getInt2(this.context,"TitlesColor", 20);
            this.buttonTextColor = PreferenceStore.getInt2(this.context,"BtnTextColor", 0);
            TypedArray colorArray = this.context.getResources().obtainTypedArray(R.array.TextColors);
            int bodyColorRes = colorArray.getResourceId(this.shadowMode, R.color.TitlesColors);
            int titleColorRes = colorArray.getResourceId(titleColorIndex, R.color.TitlesColors);
            int buttonColorRes = colorArray.getResourceId(this.buttonTextColor, R.color.TitlesColors);
            this.iconColor = ContextCompat.getColor(this.context,bodyColorRes);
            this.accentColor = ContextCompat.getColor(this.context,titleColorRes);
            this.buttonTintColor = ContextCompat.getColor(this.context,buttonColorRes);
            colorArray.recycle();
            this.activeBackgroundColor = ContextCompat.getColor(this.context,R.color.Transparent);
            int bgIdx = PreferenceStore.getInt2(this.context,"BackGround", 13);

            // Background index 8 selects the black card color; any other index uses the normal
            // card background.
            int bgRes = bgIdx == 8 ? R.color.CardBgBlack : R.color.CardBackground;
            this.cardBackgroundColor = ContextCompat.getColor(this.context,bgRes);

            // Semi-transparent variants of the text colors
            try {
                // The low 24 RGB bits are kept and alpha is fixed at 0x9b, 155 of 255, about 61
                // percent opaque, so completed items use a faded copy of the chosen color.
                this.completedColor = (this.iconColor & 0xffffff) | 0x9b000000;
            } catch (Exception e) {
                this.completedColor = this.iconColor;
            }
            try {
                this.completedTextColor = (this.accentColor & 0xffffff) | 0x9b000000;
            } catch (Exception e) {
                this.completedTextColor = this.accentColor;
            }
            try {
                // The drawable is mutated before tinting so that the tint stays on this instance
                // and does not reach other users of the same drawable resource.
                DrawableCompat.setTint(this.fabIconSecondary.mutate(),
                        this.accentColor);


                DrawableCompat.setTint(this.collapseIcon.mutate(),
                        this.accentColor);
            } catch (Exception e) {

            }

            float smallSize = this.checkBoxTextSize;
            this.dimAlpha = smallSize * 1.15f;
            this.bodySize = smallSize * 1.1f;
            this.sizeSmall = smallSize * 0.7f;
            this.repeatSize = smallSize * 0.66f;
            this.headerSize = textSize * 0.96f;

            // Any screen that fits more than one column or more than two rows is reset to a single
            // column, two rows and larger text, so the earlier trimming only decides whether this
            // branch runs.
            if(this.dayMode > 1 || this.lastPosition > 2){
                this.dayMode = 1;
                this.lastPosition = 2;
                this.dimAlpha = smallSize * 1.2f;
                this.sizeSmall = smallSize * 0.86f;
                this.repeatSize = smallSize * 0.80f;
                this.headerSize = this.textSize * 1.1f;
            }

            // The span count equals the column count, so task rows use one span and full-width
            // rows use every span.
            this.spanCount = this.dayMode;
            RecyclerView recycler_view = rootView.findViewById(R.id.TaskRecyclerview);
            recyclerView = recycler_view;
            fabMain = rootView.findViewById(R.id.AddTaskBtn); // Add (Show menu)
            fabAlarm = rootView.findViewById(R.id.SelTaskBtn); // Select All
            deleteTaskButton = rootView.findViewById(R.id.DelTaskBtn); // Delete
            fabAdd = rootView.findViewById(R.id.SearchBtn); // Search
            fabVoice = rootView.findViewById(R.id.VoiceTaskBtn); // Voice to Text

            this.applyFabTint();


            WrapGridLayoutManager grid = new WrapGridLayoutManager(this.context, dayMode, RecyclerView.VERTICAL, false);
            this.gridLayoutManager = grid;
            // Non-task rows take the full width
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter != null) {
                        int viewType = adapter.getItemViewType(position);
                        // View type 0 spans the whole row and every other type takes a single
                        // span; before the adapter exists each position gets one span.
                        return (viewType != 0) ? 1 : gridLayoutManager.Z2();
                    }
                    return 1;
                }
            });
            grid.M1();
            recycler_view.setLayoutManager(grid);

            RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
            animator.w(600L);
            animator.y(600L);
            recycler_view.setItemAnimator(animator);

            RecyclerView.ItemAnimator itemAnimator = recycler_view.getItemAnimator();

            Objects.requireNonNull(itemAnimator);
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);


            recycler_view.addOnScrollListener(new FabScrollListener(this.context,fabAlarm,fabAdd,fabVoice,deleteTaskButton,fabMain));

            bottomLayout = rootView.findViewById(R.id.SearchLayout); // Search bar

            // searchView
            this.searchView = rootView.findViewById(R.id.TaskSearch);
            ImageView loadTaskBtn = rootView.findViewById(R.id.TaskUpdate);
            loadTaskBtn.setOnClickListener(view -> onAddClick(view));



            // Set Color
            try {

                EditText et = this.searchView.findViewById(R.id.search_src_text);
                if (et != null) {
                    et.setTextColor(this.accentColor);
                    et.setHintTextColor(this.accentColor);
                    et.setTypeface(this.labelFont);
                    et.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.headerSize);
                }
            } catch (Exception ignored) {

            }

            // Apply
            if (this.buttonTextColor > 0) {
                fabMain.setColorFilter(this.buttonTintColor);
                fabAlarm.setColorFilter(this.buttonTintColor);
                deleteTaskButton.setColorFilter(this.buttonTintColor);
                fabAdd.setColorFilter(this.buttonTintColor);
                fabVoice.setColorFilter(this.buttonTintColor);
                loadTaskBtn.setColorFilter(this.buttonTintColor);

                // Search icon
                ImageView browseHintView = this.searchView.findViewById(R.id.search_button);
                browseHintView.setColorFilter(this.buttonTintColor);
            }


            fabMain.setOnLongClickListener(view -> onAddLongClick(view)); // Add
            fabMain.setOnClickListener(view -> openAddTask(view)); // Add
            fabAdd.setOnClickListener(view -> toggleSearchBar(view));


            searchView.setOnClickListener(view -> expandSearchView(view));

            this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean a(String op) {

                    // Queries of zero or one character skip both passes, but the refresh below
                    // still runs on every text change.
                    String term = op.toLowerCase(Locale.ROOT);
                    // Only filter for queries longer than one character
                    if (term.length() > 1) {

                        try {

                            // Expand Groups
                            int group1Size = passedTasks.size();
                            int group2Size = todayTasks.size();
                            int group3Size = tomorrowTasks.size();
                            int group4Size = weekTasks.size();
                            int group5Size = laterTasks.size();

                            int i = 0;
                            if (group1Size > 0) {
                                // Groups that already show their tasks are left as they are, and
                                // only collapsed, non-empty groups are opened so that matches can
                                // be shown.
                                if (!showPassedTasks) {
                                    adapter.expandGroup(i);
                                }
                            }
                            // Each group takes one header row plus its task rows, so the next
                            // header sits at the running total; groups of 2 and 3 tasks put the
                            // second and third headers at 3 and 7.
                            i += group1Size + 1;
                            if (group2Size > 0) {
                                if (!showTodayTasks) {
                                    adapter.expandGroup(i);
                                }
                            }
                            i += group2Size + 1;
                            if (group3Size > 0) {
                                if (!showTomorrowTasks) {
                                    adapter.expandGroup(i);
                                }
                            }
                            i += group3Size + 1;
                            if (group4Size > 0) {
                                if (!showWeekTasks) {
                                    adapter.expandGroup(i);
                                }
                            }
                            i += group4Size + 1;
                            if (group5Size > 0) {
                                if (!showLaterTasks) {
                                    adapter.expandGroup(i);
                                }
                            }

                        } finally {


                        // The match pass runs in the finally block, so rows are still marked even
                        // when a group list is null or expanding throws.
                        int i = 0;
                        int itemCount = adapter.getItemCount();
                        for (int index = 0; index < itemCount; index++) {
                            // A title of one character or less never counts as a match, even when
                            // the query would otherwise be contained in it.
                            String title = adapter.getTaskText(i).toLowerCase(Locale.ROOT);
                            if (title.length() > 1 && title.contains(term)) {
                                try {
                                    // Search 0 marks a row as matching and forces TaskState to 1;
                                    // rows that do not match get Search 1 and keep their state.
                                    adapter.items.get(i).data.put("Search", 0);
                                    adapter.items.get(i).data.put("TaskState", String.valueOf(1));
                                } catch (Exception ignored) {
                                }
                            } else {
                                try {
                                    adapter.items.get(i).data.put("Search", 1);
                                } catch (Exception ignored) {
                                }
                            }
                            i += 1;
                        }
                        }
                    }
                    // Refresh errors are swallowed so that a failed redraw cannot end the query
                    // callback; it always reports the event as handled.
                    try {
                        adapter.refreshItems();
                    } catch (Exception ignored){
                    }
                    return true;
                }

                @Override
                public boolean b(String sub) {
                    return false;
                }
            });


            fabAlarm.setOnClickListener(view -> toggleSelectAll(view));
            deleteTaskButton.setOnClickListener(view -> onDeleteClicked(view));
            fabVoice.setOnClickListener(view -> onFabClick(view));


            try {
                new AppSettings.SpeechCheckTask().execute(new String[]{""});
            } catch (Throwable ignored) {
            }

            // ArrayLists
            laterTasks = new ArrayList<>();
            passedTasks = new ArrayList<>();
            todayTasks = new ArrayList<>();
            tomorrowTasks = new ArrayList<>();
            weekTasks = new ArrayList<>();

            this.taskItems = new ArrayList<>();
            this.adapter = new TaskAdapter(this.taskItems);
            recyclerView.setAdapter(this.adapter);

            showLoadingDialog();

            fabButtonsShown = PreferenceStore.getBoolean2(this.context,"TaskFabButtonsShow", false);
            searchActive = PreferenceStore.getBoolean2(this.context,"ShowTaskSearch", false);

            if (!searchActive) {
                bottomLayout.setVisibility(View.GONE);
            }

            // A shown menu is animated with mode 0; otherwise mode 1 is used only while items are
            // checked.
            if (fabButtonsShown) {
                animateFabMenu(deleteTaskButton,
                        fabVoice, fabAlarm,
                        fabAdd, 0);
            } else if (checkedCount > 0) {
                animateFabMenu(deleteTaskButton,
                        fabVoice, fabAlarm,
                        fabAdd, 1);
            }


        } else{
            try {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }catch (Exception ignored){
            }
        }


        return rootView;

    }


    private static class CancelClickListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }}
    private static class NoOpCancelListener implements DialogInterface.OnCancelListener{
        @Override
        public void onCancel(DialogInterface dialog){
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

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The check box's own state is read instead of isChecked, which matches for the box
            // this listener is attached to.
            if (this.checkBox.isChecked()) {
                this.editText.setVisibility(View.VISIBLE);
                this.imageView.setVisibility(View.VISIBLE);
            } else {
                this.editText.setVisibility(View.GONE);
                // The image becomes invisible rather than gone, so it keeps its space in the
                // layout while hidden.
                this.imageView.setVisibility(View.INVISIBLE);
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
            String voice = this.sourceEdit.getText().toString();
            // Empty source text is ignored; otherwise it is appended after a single space, even
            // when the target is empty.
            if (voice.length() > 0) {
                this.targetEdit.setText(this.targetEdit.getText().toString() + " " + voice);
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
        public boolean onLongClick(View v) {
            if (this.checkBox.isChecked()) {
                this.editText.setText("");
            }

            // Returning false leaves the long click unconsumed, so a normal click can still
            // follow.
            return false;
        }
    }

    /**
     * A row of the task list, either a group header or a task, with its group, its position and
     * the map that search flags are written into.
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

}
