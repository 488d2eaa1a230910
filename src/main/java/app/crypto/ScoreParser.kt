/*
 * Turns a flat list of table cells into ScoreBean rows, stores them in ScoreData.scoreList and
 * then reports success on the callback. load sets both shared fields before parsing, so
 * parseScores depends on it having run.
 */
package app.crypto

import com.peldevia.lnuplus.model.ScoreBean
import com.peldevia.lnuplus.model.ScoreData
import app.callback.LoginResultCallback
import org.jsoup.select.Elements

object ScoreParser {
    lateinit var loginCallBack:LoginResultCallback
    lateinit var resultSet:Elements
    fun load(result:Elements,loginCallBack:LoginResultCallback,user:String){
        resultSet = result
        this.loginCallBack = loginCallBack
        parseScores()
    }
    fun parseScores(){
        var count:Int = 0
        val scoreList:ArrayList<ScoreBean> = ArrayList()
        val array:Array<String?> = arrayOfNulls(4)
        for (cell in resultSet){
            // Only the cell's text: its serialised form is pretty-printed, so cutting off the
            // wrapper tags as text left them in.
            val td:String = cell.text()
            // Cells are taken in rows of eight: positions 2, 4 and 6 fill the first three fields,
            // and position 7 completes the row and adds it. The other positions are ignored, and a
            // trailing partial row is dropped.
            when (count % 8) {
                2 -> array[0] = td
                4 -> array[1] = td
                6 -> array[2] = td
                7 -> {
                    array[3] = td
                    //成绩为空时显示“-”
                    val lessonScore:String = if (array[2]!!.isEmpty()) "-" else array[2]!!
                    scoreList.add(ScoreBean(array[0]!!, array[1]!!, lessonScore, array[3]!!))
                }
            }
            ++count
        }
        // Replaces the whole list, with an empty one when no complete row was found.
        ScoreData.scoreList = scoreList
        loginCallBack.onSuccess()
    }
}
