package app.base

import android.app.Application
import b.m.a_2

open class AppViewModel(application: Application) : a_2(application)
