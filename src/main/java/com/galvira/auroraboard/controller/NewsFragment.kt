package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.service.AllServices
import org.json.JSONException
import org.json.JSONObject

/**
 * The news tab: each item of the news served at news_link (title, then body), or the served text
 * as it is when it is not such a list.
 */
class NewsFragment : PlainListFragment() {
    override fun read(context: Context, query: String?, done: (List<Any>?) -> Unit) {
        val text = AllServices.readNews(context)?.text ?: return done(null)
        val lines = try {
            val news = JSONObject(text).getJSONArray("news")
            (0 until news.length()).map { news.getJSONObject(it).let { item -> item.optString("title") + "\n" + item.optString("body") } }
        } catch (e: JSONException) {
            listOf(text)
        }
        done(lines)
    }
}
