/*
 * Starts the app by importing lessons, waiting for the lesson style, and then opening the welcome
 * screen on first start or the main screen otherwise. loadLessons registers a one-shot observer on
 * the style LiveData. Its first value is stored in InitData before navigateNext runs.
 */
package com.peldevia.lnuplus.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.peldevia.lnuplus.base.BaseActivity
import com.peldevia.lnuplus.model.InitData
import com.peldevia.lnuplus.model.LessonStyle
import app.crypto.LessonChooser
import app.viewmodel.LessonStyleViewModel

class SplashActivity : BaseActivity() {
    private lateinit var viewModel: LessonStyleViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(LessonStyleViewModel::class.java)
        loadLessons()
    }

    fun loadLessons() {
        // The style is observed only when importLessons returns true. Otherwise the splash stays
        // open and does not navigate.
        if (LessonChooser.importLessons(
                viewModel.getLessons(), this,
                supportFragmentManager, viewModel.getRepository()
            )
        ) {
            viewModel.getLessonStyleLiveData().observe(this, object : Observer<LessonStyle> {
                override fun onChanged(lessonStyle: LessonStyle) {
                    InitData.lessonStyle = lessonStyle
                    navigateNext()
                    // Removes every observer this activity has on the LiveData, so a later style
                    // change does not navigate a second time.
                    viewModel.getLessonStyleLiveData().removeObservers(this@SplashActivity)
                }
            })
        }
    }

    fun navigateNext() {
        // In the first-start branch, resetSettings and markFirstStartDone both run before the
        // welcome screen is opened.
        if (viewModel.isFirstStart()) {
            viewModel.resetSettings()

            viewModel.markFirstStartDone()

            startActivity(
                Intent(
                    this@SplashActivity,
                    WelcomeActivity::class.java
                )
            )
            // Both branches finish the splash so that Back does not return to it.
            finish()
        } else {
            startActivity(
                Intent(
                    this,
                    MainActivity::class.java
                )
            )
            finish()
        }
    }
}
