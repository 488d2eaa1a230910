/*
 * Lists schools as buttons for choosing a timetable import source, and a tap opens an activity for
 * that school's start URL. The constructor may add a built-in set of entries to the caller's list,
 * then sorts the whole list by pinyin key. Row positions, findPosition results and click handling
 * all use that sorted order. A tap routes on the entry's type string: "QG" goes to
 * SuperLoginActivity, "CQYD" first asks for a student number, and every other type loads its URL
 * directly, all with request code 24.
 */
package app.ui.adapter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import app.lesson.dialog.CustomViewDialog
import com.google.android.material.textfield.TextInputLayout
import com.peldevia.lnuplus.R
import com.peldevia.lnuplus.ui.activity.LoadSchoolLessonWebViewActivity
import com.peldevia.lnuplus.ui.activity.SuperLoginActivity

/**
 * schoolList belongs to the caller and is changed in place: built-in entries are appended and the
 * list is reordered, so the caller sees the extended, sorted list. Passing customOnly as true
 * skips the built-in entries but still sorts.
 */
class SchoolAdapter(private val activity: AppCompatActivity, private val schoolList: ArrayList<ArrayList<String>>, customOnly: Boolean) : RecyclerView.Adapter<SchoolAdapter.SchoolViewHolder>() {
    class SchoolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The single button in each row shows the school name and takes the click.
         */
        val button: Button = itemView.findViewById(R.id.button_choose_classname)
    }

    /**
     * Runs once at construction, before any bind, so getItemCount and onBindViewHolder only ever
     * see the final sorted list.
     */
    init {
        // Each entry: display name, pinyin key used for sorting and indexing, start URL, import type
        if (!customOnly) {
            // The generic entries use "#" as their key, so they sort ahead of every lowercase key:
            // '#' is code 35, below 97 for 'a'. Several share a URL and differ only in the type
            // passed on as the "type" extra.
            val zf = java.util.ArrayList<String>()
            zf.add("通用正方教务管理1")
            zf.add("#")
            zf.add("http://m.baidu.com/")
            zf.add("ZF")
            schoolList.add(zf)

            val zf1 = java.util.ArrayList<String>()
            zf1.add("通用正方教务管理2")
            zf1.add("#")
            zf1.add("http://m.baidu.com/")
            zf1.add("ZF1")
            schoolList.add(zf1)

            val xzf = java.util.ArrayList<String>()
            xzf.add("通用新正方教务管理")
            xzf.add("#")
            xzf.add("http://m.baidu.com/")
            xzf.add("XZF")
            schoolList.add(xzf)

            val qz = java.util.ArrayList<String>()
            qz.add("通用强智教务管理")
            qz.add("#")
            qz.add("http://m.baidu.com/")
            qz.add("QZ")
            schoolList.add(qz)

            val xqz = java.util.ArrayList<String>()
            xqz.add("通用新强智教务管理1")
            xqz.add("#")
            xqz.add("http://m.baidu.com/")
            xqz.add("XQZ")
            schoolList.add(xqz)

            val xqz1 = java.util.ArrayList<String>()
            xqz1.add("通用新强智教务管理2")
            xqz1.add("#")
            xqz1.add("http://m.baidu.com/")
            xqz1.add("XQZ1")
            schoolList.add(xqz1)

            val ymk = java.util.ArrayList<String>()
            ymk.add("通用优慕课教务管理")
            ymk.add("#")
            ymk.add("http://m.baidu.com/")
            ymk.add("YMK")
            schoolList.add(ymk)

            val ysdwl = java.util.ArrayList<String>()
            ysdwl.add("云南师范大学文理学院")
            ysdwl.add("yunnanshifandaxuewenlixueyuan")
            ysdwl.add("http://jxgl.ysdwl.cn/")
            ysdwl.add("ZF")
            schoolList.add(ysdwl)

            val ahu = java.util.ArrayList<String>()
            ahu.add("安徽大学")
            ahu.add("anhuidaxue")
            ahu.add("https://jwxt2.ahu.edu.cn/")
            ahu.add("ZF")
            schoolList.add(ahu)

            val jilin = java.util.ArrayList<String>()
            jilin.add("吉林艺术学院")
            jilin.add("jinlinyishuxueyuan")
            jilin.add("http://125.223.232.67/")
            jilin.add("XQZ")
            schoolList.add(jilin)

            val scuec = java.util.ArrayList<String>()
            scuec.add("中南民族大学")
            scuec.add("zhongnanminzudaxue")
            scuec.add("http://ehall.scuec.edu.cn/new/index.html")
            scuec.add("ZNMZ")
            schoolList.add(scuec)

            val ahst = java.util.ArrayList<String>()
            ahst.add("安徽科技学院")
            ahst.add("anhuikejixueyuan")
            ahst.add("http://jwxt.ahstu.edu.cn/eams/login.action")
            ahst.add("SW")
            schoolList.add(ahst)

            val njsjjs = java.util.ArrayList<String>()
            njsjjs.add("南京审计大学金审学院")
            njsjjs.add("nanjingshenjidaxuejinshenxueyuan")
            njsjjs.add("http://222.193.112.78/jwc/Students/default.aspx?r=0.710343064605418&d=59B7BB9FD0B929E105B2FF0726637085")
            njsjjs.add("NJSJJS")
            schoolList.add(njsjjs)

            val hzau = java.util.ArrayList<String>()
            hzau.add("华中农业大学")
            hzau.add("huazhongnongyedaxue")
            hzau.add("http://jwgl.hzau.edu.cn/xtgl/login_slogin.html")
            hzau.add("XZF")
            schoolList.add(hzau)

            val scetc = java.util.ArrayList<String>()
            scetc.add("四川工程职业技术学院")
            scetc.add("sichuangongchengzhiyejishuxueyuan")
            scetc.add("http://jiaowu.scetc.edu.cn/")
            scetc.add("SCGCZYJS")
            schoolList.add(scetc)

            val dajun = java.util.ArrayList<String>()
            dajun.add("大连工业大学")
            dajun.add("dajiangongyedaxue")
            dajun.add("http://210.30.62.38:8080/jsxsd")
            dajun.add("QZ")
            schoolList.add(dajun)

            val gdsyhgxy = java.util.ArrayList<String>()
            gdsyhgxy.add("广东石油化工学院")
            gdsyhgxy.add("guangdongshiyouhuagongxueyuan")
            gdsyhgxy.add("http://210.38.250.43/")
            gdsyhgxy.add("GDSYHG")
            schoolList.add(gdsyhgxy)

            val gyxy = java.util.ArrayList<String>()
            gyxy.add("湖北工业大学")
            gyxy.add("hubeigongyedaxue")
            gyxy.add("http://run.hbut.edu.cn")
            gyxy.add("HBGY")
            schoolList.add(gyxy)

            val cqkj = java.util.ArrayList<String>()
            cqkj.add("重庆科技学院")
            cqkj.add("chongqingkejixueyuan")
            cqkj.add("http://jwnew.cqust.edu.cn/eams/login.action")
            cqkj.add("CQKJ")
            schoolList.add(cqkj)

            val sxdx = java.util.ArrayList<String>()
            sxdx.add("三峡大学")
            sxdx.add("sanxiadaxue")
            sxdx.add("http://210.42.38.26:84/jwc_glxt/")
            sxdx.add("SX")
            schoolList.add(sxdx)

            val synu = java.util.ArrayList<String>()
            synu.add("沈阳师范大学")
            synu.add("shenyangshifandaxue")
            synu.add("http://210.30.208.140/")
            synu.add("ZF")
            schoolList.add(synu)

            val gzgs = java.util.ArrayList<String>()
            gzgs.add("广州工商学院")
            gzgs.add("guangzhougongshangxueyuan")
            gzgs.add("http://jw.gzgs.org.cn/eams/login.action")
            gzgs.add("SW")
            schoolList.add(gzgs)

            val yssf = java.util.ArrayList<String>()
            yssf.add("燕山大学")
            yssf.add("yanshandaxue")
            yssf.add("http://202.206.243.62/")
            yssf.add("ZF1")
            schoolList.add(yssf)

            val guilin = java.util.ArrayList<String>()
            guilin.add("桂林电子科技大学")
            guilin.add("guilindianzikejidaxue")
            guilin.add("https://v.guet.edu.cn/http/77726476706e69737468656265737421a1a013d2766626013051d0/student/public/login.asp?wrdrecordvisit=record")
            guilin.add("GLDZKJ")
            schoolList.add(guilin)

            val cqydx = java.util.ArrayList<String>()
            cqydx.add("重庆邮电大学")
            cqydx.add("chongqingyoudian")
            // This URL ends with an empty xh= parameter, and the CQYD branch in onBindViewHolder
            // appends the typed student number to it, so this type depends on a URL ending this
            // way.
            cqydx.add("http://jwc.cqupt.edu.cn/kebiao/kb_stu.php?xh=")
            cqydx.add("CQYD")
            schoolList.add(cqydx)

            val hnust = java.util.ArrayList<String>()
            hnust.add("湖南科技大学")
            hnust.add("hunankeji")
            hnust.add("http://kdjw.hnust.edu.cn:8080/kdjw/Logon.do?method=logon")
            hnust.add("HNKJ")
            schoolList.add(hnust)

            val just = java.util.ArrayList<String>()
            just.add("江苏科技大学")
            just.add("jiangsukejidaxue")
            just.add("http://jwgl.just.edu.cn:8080/")
            just.add("QZ1")
            schoolList.add(just)

            val sdkjxy = java.util.ArrayList<String>()
            sdkjxy.add("山东交通学院")
            sdkjxy.add("shandongkejixueyuan")
            sdkjxy.add("https://wwebvpn.sdjtu.edu.cn/https/77726476706e69737468656265737421f3f652cd69236c5a6a1dc7a99c406d36e9/cas/login?service=https%3A%2F%2Fwwebvpn.sdjtu.edu.cn%2Flogin%3Fcas_login=true")
            sdkjxy.add("SDJTXY")
            schoolList.add(sdkjxy)

            val imut = java.util.ArrayList<String>()
            imut.add("内蒙古工业大学")
            imut.add("neimenggugongyedaxue")
            imut.add("http://jwch.imut.edu.cn/jwzx/index.do")
            imut.add("YMK")
            schoolList.add(imut)
        }
        // The comparison is case-sensitive by character code, so an uppercase key would sort
        // before any lowercase one. The sort is stable, so entries with equal keys such as "#"
        // keep their insertion order. For example, "anhuidaxue" comes before "anhuikejixueyuan"
        // because 'd' < 'k' at the sixth character.
        schoolList.sortWith(SchoolNameComparator())
    }

    // Returns the position of the first school whose index letter (first pinyin letter, "☆" for others) equals letter
    fun findPosition(letter: String): Int {
        // Scans in sorted order, so the first match is the top row for that letter.
        for (i in schoolList) {
            // substring(0, 1) throws on an empty key.
            val s = i[1].substring(0, 1).run {
                when {
                    // A word character (a letter, digit or underscore) becomes its upper-case
                    // form, so "anhuidaxue" gives "A". Anything else, such as "#", becomes "#",
                    // which the replace turns into "☆", so the generic entries answer to "☆".
                    matches(Regex("\\w")) -> toUpperCase()
                    else -> "#"
                }
            }.replace("#","☆")
            // indexOf rescans from the start using content equality, and any earlier equal entry
            // would already have matched, so this gives the current element's position.
            if (s == letter) return schoolList.indexOf(i)
        }
        // -1 means no key starts with that letter, and a caller has to handle it before using the
        // result as a position.
        return -1
    }

    /**
     * Each bind replaces the colour, label and listener, so a recycled holder keeps nothing from
     * its previous row.
     */
    override fun onBindViewHolder(holder: SchoolViewHolder, position: Int) {
        // Reads the "night" flag from the named shared preferences on every bind. A missing flag
        // counts as false and gives black text.
        if (activity.getSharedPreferences("com.peldevia.lnuplus_preferences", Context.MODE_PRIVATE).getBoolean("night", false))
            holder.button.setTextColor(Color.WHITE)
        else
            holder.button.setTextColor(Color.BLACK)
        holder.button.text = schoolList[position][0]
        // At click time the lambda reads schoolList[position], using the position passed to this
        // bind.
        holder.button.setOnClickListener {
            // All three branches use request code 24, so the activity's result handling gets the
            // same code whichever branch ran.
            if (schoolList[position][3] == "QG") {
                activity.startActivityForResult(Intent(activity, SuperLoginActivity::class.java).putExtra("qingguo", schoolList[position][2]), 24)
            } else if (schoolList[position][3] == "CQYD"){
                // A CQYD URL needs a student number, so a dialog collects it first. The view is
                // inflated without a parent because it becomes the dialog's content.
                val view = LayoutInflater.from(activity).inflate(R.layout.dialog_input_text, null, false)

                val til: TextInputLayout = view.findViewById(R.id.til_count_down_time)
                val ti: AppCompatEditText = view.findViewById(R.id.edit_calender_time)

                // The counter is turned off and the hint is set to the same prompt as the dialog
                // title.
                til.isCounterEnabled = false
                til.hint = "请输入学号"

                CustomViewDialog
                        .newInstance(view, "请输入学号", true, DialogInterface.OnClickListener { dialog, i ->
                            // The student number is appended to the base URL of this entry
                            val url = schoolList[position][2] + ti.text
                            // Uses the same "url" and "type" keys as the default branch. For
                            // example, typing 2019 gives a url ending "kb_stu.php?xh=2019" and the
                            // type "CQYD".
                            val bundle = Bundle().also {
                                it.putString("url", url)
                                it.putString("type", schoolList[position][3])
                            }
                            activity.startActivityForResult(Intent(activity, LoadSchoolLessonWebViewActivity::class.java).putExtra("bundle", bundle), 24)
                        }, null)
                        .show(activity.supportFragmentManager, "")
            } else {
                // Covers every other type, including the generic "#" entries: the start URL and
                // type go straight to the web view with no input step.
                val bundle = Bundle().also {
                    it.putString("url", schoolList[position][2])
                    it.putString("type", schoolList[position][3])
                }
                activity.startActivityForResult(Intent(activity, LoadSchoolLessonWebViewActivity::class.java).putExtra("bundle", bundle), 24)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SchoolViewHolder {
        return SchoolViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_choose_classname, parent, false))
    }

    /**
     * Counts the caller's entries plus, unless customOnly was true, the built-in ones added in
     * init.
     */
    override fun getItemCount(): Int {
        return schoolList.size
    }

}
