/*
 * Shows the text held by LogBuffer in a scrolling view and scrolls toward its end once layout has
 * run. Tapping the button clears both the buffer and the view.
 */
package com.zenmebex.internal

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class LogActivity : AppCompatActivity() {
    public override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = PanelViewHolder.inflate(layoutInflater)
        setContentView(binding.root)

        val logBuffer = LogBuffer.instance
        // The dispatch result is cast to String, so any other return type fails with
        // ClassCastException while the activity is being created.
        binding.textView.text = LogBuffer.dispatch(
            arrayOf<Any?>(logBuffer), -1859399198, 1859399198, System.identityHashCode(logBuffer)
        ) as String
        // Posting to the main looper runs the scroll after onCreate returns and layout gives the
        // view a height, which is still 0 during onCreate.
        Handler(Looper.getMainLooper()).postDelayed({
            binding.scrollView.scrollTo(0, binding.scrollView.height)
        }, 1)

        binding.button.setOnClickListener {
            // The buffer is cleared along with the view, so the old text does not come back when
            // the activity is next created.
            LogBuffer.instance.clear()
            binding.textView.text = ""
        }
    }

    public override fun onStart() {
        super.onStart()

    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()

    }
}
