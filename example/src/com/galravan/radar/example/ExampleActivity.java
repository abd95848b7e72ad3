/*
 * Builds a page whose onCreate blocks the main thread for 300 ms before showing one text view, so
 * its launch is slow; 300 ms is above MonitorRegistry's default block threshold of 240 ms.
 */
package com.galravan.radar.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A page that takes its time to load.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // stands for loading the page's data on the main thread
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, because catching the exception cleared it.
            Thread.currentThread().interrupt();
        }
        TextView text = new TextView(this);
        text.setText("Hello");
        setContentView(text);
    }
}
