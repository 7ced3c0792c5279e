package com.jalderix.pro

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.support.Translator

/**
 * A hint shown over the system usage-access screen, closed by a tap.
 */
class SettingsHelperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_helper)
        val hint = findViewById<TextView>(R.id.hintText)
        hint.text = Translator.translate("Find this app in the list and allow usage access", this)
        hint.setOnClickListener { finish() }
    }
}
