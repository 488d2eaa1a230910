/*
 * Open base view model that holds the Application, for subclasses to extend.
 */
package app.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel

open class AppViewModel(application: Application) : AndroidViewModel(application)
