package com.evribex.tasksfreemillenium;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The alarm screen that every alarm and reminder route opens.
 */
public class TaskAlarm extends AppCompatActivity {
}
