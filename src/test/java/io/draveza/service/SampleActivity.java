/*
 * Builds a three-part screen in code: a button that counts clicks, an EditText with text, and a
 * ScrollView holding one tall row. Ids are looked up by name in the app's resources, so the
 * tracker reports them as package-qualified resource names. The fixed sizes give tests known
 * coordinates, with empty space to the right of the 200-pixel column.
 */
package io.draveza.service;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** A small app screen whose views carry app resource ids: a button, an EditText and a ScrollView. */
public class SampleActivity extends Activity {
    Button button;
    EditText input;
    ScrollView scroll;
    TextView row;
    int clicks = 0;

    /**
     * getIdentifier returns 0 when the app declares no id of that name.
     */
    int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        button = new Button(this);
        button.setId(id("sample_button"));
        button.setText("Tap");
        button.setOnClickListener(v -> clicks++);
        input = new EditText(this);
        input.setId(id("sample_input"));
        // This text is what the sensitivity test expects to be blanked and then restored around a
        // screenshot.
        input.setText("secret text");
        scroll = new ScrollView(this);
        scroll.setId(id("sample_scroll"));
        row = new TextView(this);
        row.setId(id("sample_row"));
        row.setText("A row in a scroll view");
        // A 600-pixel row inside a 150-pixel ScrollView, so the view can scroll and taps on it
        // carry a scroll offset.
        row.setHeight(600);
        scroll.addView(row);
        root.addView(button, new LinearLayout.LayoutParams(200, 80));
        root.addView(input, new LinearLayout.LayoutParams(200, 80));
        root.addView(scroll, new LinearLayout.LayoutParams(200, 150));
        setContentView(root);
    }
}
