/*
 * Builds a RecyclerView list of class names from the map list that LessonDataStore.load returns,
 * splitting each map's "banji" value on commas into ClassBean entries. The init block fills
 * classNameList, derives a display name and an index letter for each entry, then sorts with
 * ClassBeanComparator. Tapping an item filters the same loaded classMaps for that class and hands
 * the matches to the MapListCallback. indexOfClassName maps an index letter back to a list
 * position.
 */
package app.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.callback.MapListCallback
import app.crypto.LessonDataStore
import app.crypto.PinyinHelper
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.model.ClassBean

class ClassNameAdapter constructor(val activity: AppCompatActivity, private val loadLessonFileCallBack: MapListCallback) :
    RecyclerView.Adapter<ClassNameAdapter.ClassViewHolder>() {
    private var classMaps: ArrayList<Map<String, String>>?
    private lateinit var classNameList: ArrayList<ClassBean>

    init {
        classMaps = LessonDataStore.load(activity)

        if (classMaps != null) {
            classNameList = ArrayList()

            for (map in classMaps!!) {
                map["banji"]
                    ?.split(",")?.forEach {
                        val lesson = ClassBean("", it, "")
                        // The check uses ClassBean equality, so a class listed by several maps is
                        // added once.
                        if (!classNameList.contains(lesson)) {
                            classNameList.add(lesson)
                        }
                    }
            }

        }

        //获取拼音
        classNameList.forEach {
            val grade = it.lessonName.substring(0, 2)
            // The first two characters are moved to the end as the grade, e.g. "18ABC" becomes
            // "ABC 18级".
            it.newLessonName = it.lessonName.substring(2, it.lessonName.length) + " " + grade + "级"
            // Dropping the last character removes the appended "级" before conversion.
            val pinyin = PinyinHelper.toPinyin(it.newLessonName!!
                .substring(0, it.newLessonName!!.length - 1))
            var firstPinyin = pinyin!!.substring(0, 1)
            // A first character that is a letter, digit or underscore becomes the uppercase index
            // letter; anything else falls under "#".
            if (firstPinyin.matches("\\w".toRegex())) {
                firstPinyin = firstPinyin.toUpperCase()
                it.pinyin = firstPinyin
            } else {
                it.pinyin = "#"
            }

        }
        classNameList.sortWith(ClassBeanComparator())


    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassViewHolder {


        // layout of a single class-name item
        val view = LayoutInflater.from(activity).inflate(R.layout.item_choose_classname, parent, false)
        return ClassViewHolder(view)
    }

    override fun onBindViewHolder(holder: ClassViewHolder, position: Int) {

        // The preference is read on every bind, so a changed setting shows up as items are
        // rebound.
        val nightEnable = activity.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE)
            .getBoolean("night", false)
        if (nightEnable) {
            holder.button.setTextColor(Color.WHITE)
        } else {
            holder.button.setTextColor(Color.BLACK)
        }

        holder.button.text = classNameList[position].newLessonName
        holder.button.setOnClickListener {

            selectClass(classNameList[position]
                .lessonName)
        }
    }

    override fun getItemCount(): Int {
        return classNameList.size
    }


    /**
     * Keeps every map whose comma-split "banji" list holds exactly className, and calls the
     * callback even when none match.
     */
    private fun selectClass(className: String) {

        val classLessons = ArrayList<Map<String, String>>()
        classMaps?.forEach { map ->
            map["banji"]!!.split(",")
                .also {
                    if (it.contains(className)) {
                        classLessons.add(map)
                    }
                }
        }
        loadLessonFileCallBack.onMapListLoaded(classLessons)
    }


    /**
     * Returns the position of the first entry with that index letter in the sorted list, or -1 if
     * there is none.
     */
    fun indexOfClassName(pinyin: String):Int {
        classNameList.forEach {
            if (it.pinyin == pinyin) {
                return classNameList.indexOf(it)
            }
        }
        return -1
    }


    class ClassViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: Button = itemView.findViewById(R.id.button_choose_classname)
    }
}
