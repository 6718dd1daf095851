/*
 * Keeps named groups of imported questions in a JSON file in app storage and lets one group be
 * marked active, so its questions become the practice pool. Every public method calls load first.
 * load reads the file into the in-memory list and active name only once, guarded by loaded. Every
 * change then rewrites the whole file through save. An active name that matches no loaded group is
 * reset to empty.
 */
package com.talvebex.kidlock

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 专项突破。
 * 导入的专项题目存在 special_train.json,可设一个题组为"当前专项"。
 *
 * 存储:special_train.json { "active": "<题组名>", "sets": [{"name":"...","questions":[...]}] }
 * 每道题复用 Question(带 set 字段,来源题组名)。
 */
object SpecialTrain {
    private const val FILE = "special_train.json"
    /**
     * Set at the end of load even when parsing fails, so later calls keep using the in-memory
     * state and don't reread the file.
     */
    private var loaded = false
    private var active: String = ""          // 当前专项题组名("" = 未开启)
    private val sets: MutableList<SpecialSet> = mutableListOf()

    data class SpecialSet(val name: String, val questions: MutableList<Question>)

    fun load(ctx: Context) {
        if (loaded) return
        val f = File(ctx.filesDir, FILE)
        // Resetting before parsing means a missing file leaves no groups and no active name.
        active = ""
        sets.clear()
        if (f.exists()) try {
            val root = JSONObject(f.readText())
            active = root.optString("active", "")
            val arr = root.optJSONArray("sets") ?: JSONArray()
            for (i in 0 until arr.length()) try {
                val o = arr.getJSONObject(i)
                // getString throws when a group has no name, and the group's catch then skips only
                // that group.
                val name = o.getString("name")
                val qs = mutableListOf<Question>()
                val qa = o.optJSONArray("questions") ?: JSONArray()
                for (j in 0 until qa.length()) {
                    val q = qa.getJSONObject(j)
                    val opts = q.optJSONArray("options") ?: JSONArray()
                    // Missing fields fall back to the optString/optInt defaults, and set falls
                    // back to the enclosing group's name.
                    qs.add(Question(
                        q.optString("id"), q.optInt("grade"), q.optString("subject"),
                        q.optString("stem"),
                        (0 until opts.length()).map { k -> opts.optString(k) },
                        q.optInt("answer"), q.optString("explain"),
                        q.optString("set", name)))
                }
                sets.add(SpecialSet(name, qs))
            } catch (e: Exception) { e.printStackTrace() }
            // Drops a stale active name. For example, active "A" with only group "B" loaded
            // becomes "".
            if (active.isNotEmpty() && sets.none { it.name == active }) active = ""
        } catch (e: Exception) { e.printStackTrace(); active = ""; sets.clear() }
        loaded = true
    }

    private fun save(ctx: Context) {
        val arr = JSONArray()
        for (s in sets) {
            val qa = JSONArray()
            s.questions.forEach { qa.put(it.toJson()) }
            arr.put(JSONObject().put("name", s.name).put("questions", qa))
        }
        val root = JSONObject().put("active", active).put("sets", arr)
        File(ctx.filesDir, FILE).writeText(root.toString())
    }

    fun getActive(ctx: Context): String { load(ctx); return active }
    fun isActive(ctx: Context): Boolean = getActive(ctx).isNotEmpty()

    fun listSets(ctx: Context): List<String> { load(ctx); return sets.map { it.name } }
    fun countOf(ctx: Context, name: String): Int { load(ctx); return sets.find { it.name == name }?.questions?.size ?: 0 }
    /**
     * Returns 0 both when no group is active and when the active name matches no group.
     */
    fun activeCount(ctx: Context): Int { val a = getActive(ctx); return if (a.isEmpty()) 0 else countOf(ctx, a) }

    /**
     * The name isn't checked against the loaded groups here; only load drops an unknown name.
     */
    fun setActive(ctx: Context, name: String) { load(ctx); active = name; save(ctx) }
    fun clearActive(ctx: Context) { load(ctx); active = ""; save(ctx) }

    /** 把一批题目合入指定题组名(同 id 留一份) */
    fun addQuestions(ctx: Context, setName: String, qs: List<Question>) {
        load(ctx)
        // An empty set name adds nothing and doesn't write the file.
        if (setName.isEmpty()) return
        var s = sets.find { it.name == setName }
        if (s == null) { s = SpecialSet(setName, mutableListOf()); sets.add(s) }
        // Ids are deduplicated within this group only. A group holding ids 1,2 that is given 2,3,3
        // gains a single 3. Each kept copy has its set rewritten to the group name.
        for (q in qs) if (s.questions.none { it.id == q.id }) s.questions.add(q.copy(set = setName))
        save(ctx)
    }

    fun removeSet(ctx: Context, name: String) {
        load(ctx)
        sets.removeAll { it.name == name }
        // Removing the active group also turns the active selection off.
        if (active == name) active = ""
        save(ctx)
    }

    /** 当前专项的题目池(空 = 未开启/空) */
    fun pool(ctx: Context): List<Question> {
        load(ctx)
        if (active.isEmpty()) return emptyList()
        // Returns the group's own mutable list, so later additions to that group show through it.
        return sets.find { it.name == active }?.questions ?: emptyList()
    }
}
