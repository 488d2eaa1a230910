/*
 * Exposes the lessons of a TimetableRepository built from the application; every read of lessons
 * asks the repository again.
 */
package app.viewmodel

import android.app.Application
import app.base.AppViewModel
import com.peldevia.lnuplus.model.room.Lesson
import com.peldevia.lnuplus.model.room.TimetableRepository

class TimetableViewModel(application: Application) : AppViewModel(application) {

  val repository: TimetableRepository = TimetableRepository(application)

  val lessons: List<Lesson>
    get() = repository.getUniqueLessons()
}
