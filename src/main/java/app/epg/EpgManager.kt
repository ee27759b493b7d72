/*
 * Loads XMLTV guide data into shared, process-wide maps keyed by a normalized channel name,
 * keeping only channels whose display names match a given set of playlist names. fixXmlEntities
 * can first rewrite a guide file so that bare ampersands no longer break parsing. parseXml then
 * streams the XML once: it records which playlist names each channel ID matches, and attaches each
 * programme to the normalized keys of those names. After the scan it maps logos to the same keys
 * and sorts every channel's list by start time. normalizeName is the key function on both sides,
 * so lookups into programsByChannel and logos must pass names through it first.
 */
package app.epg

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Holds no instance state; all data and functions live in the companion.
 */
class EpgManager {

    /**
     * Every parse replaces data seen by all callers. programsByChannel and displayNames are
     * cleared when parseXml starts, but logos is cleared only after the scan loop finishes.
     */
    companion object {
        private const val TAG = "EpgManager"

        /** 标准化频道名 -> 节目列表 */
        @JvmField val programsByChannel = HashMap<String, MutableList<EpgProgram>>()

        /** channel ID -> display-name */
        val displayNames: MutableMap<String, String> = HashMap()

        /** 标准化频道名 -> 台标 URL */
        @JvmField val logos: MutableMap<String, String> = HashMap()

        @JvmField val channelNames = LinkedHashSet<String>()

        /**
         * 修复 XML 文件中未转义的裸 &（如 "MTV&Cool"），替换为 &amp;
         * 跳过已转义的实体（&amp; &lt; &gt; &quot; &apos; &#123; &#x1F4A9;）
         */
        @JvmStatic fun fixXmlEntities(file: File) {
            // Writes a sibling copy line by line and swaps it in only if at least one line
            // changed. Any exception is logged and not rethrown.
            try {
                // Kotlin regex: 负向前瞻匹配 &, 排除后续为实体名的 &
                val bareAmp = "&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)".toRegex()
                // For guide.xml the copy is guide.xml.tmp in the same directory, so the later
                // rename stays inside one directory.
                val tmp = File(file.parent, file.name + ".tmp")
                var fixed = false

                // 用 BufferedReader 逐行读取
                file.bufferedReader().use { reader ->
                    tmp.bufferedWriter().use { out ->
                        reader.forEachLine { line ->
                            val outLine = if (line.contains('&') && line.contains(bareAmp)) {
                                // Rebuilds the line by copying the text between matches and
                                // inserting &amp; for each bare ampersand. For "MTV&Cool &amp; X"
                                // only the first & is replaced, because the lookahead rejects the
                                // existing entity.
                                val sb = StringBuilder()
                                var last = 0
                                val matcher = bareAmp.toPattern().matcher(line)
                                while (matcher.find()) {
                                    sb.append(line, last, matcher.start())
                                    sb.append("&amp;")
                                    last = matcher.end()
                                }
                                sb.append(line, last, line.length)
                                fixed = true
                                sb.toString()
                            } else line

                            // forEachLine strips the original line separators, and appendLine
                            // writes a separator after every line, including the last.
                            out.appendLine(outLine)
                        }
                    }
                }

                // The original is deleted before renameTo because File.renameTo behaves
                // platform-dependently when the target already exists. If nothing changed, the
                // copy is discarded.
                if (fixed) {
                    Log.d(TAG, "Fixed XML entity escaping — replacing ${file.name}")
                    file.delete()
                    tmp.renameTo(file)
                } else {
                    tmp.delete()
                }
            } catch (e: Exception) {
                Log.w(TAG, "fixXmlEntities failed: ${e.message}")
            }
        }

        /**
         * 打开一个 HTTPS 连接，证书与主机名按系统默认方式校验。
         */
        fun openConnection(url: URL): HttpURLConnection {
            // Only casts the connection; timeouts and headers are left for the caller to set.
            return url.openConnection() as HttpURLConnection
        }

        /**
         * 从文件流解析 XMLTV 数据，只匹配 activeNames 中的频道。
         * 核心匹配策略：标准化名匹配 + 前缀匹配（一方是另一方的前缀，且剩余部分不以数字开头时命中）。
         * 同时提取台标 URL（同一 channel ID 取最后一个 logo）。
         */
        @JvmStatic fun parseXml(inputStream: FileInputStream, activeNames: Set<String>) {
            Log.d(TAG, "parseXml called, activeNames count=${activeNames.size}")
            // Results are rebuilt from scratch on every call.
            programsByChannel.clear()
            displayNames.clear()

            // 标准化名 -> M3U 原始名 (可能多个M3U名标准化后相同)
            val normalizedToM3u = HashMap<String, MutableList<String>>()
            // Groups playlist names by normalized key. "CCTV-1 HD" and "cctv1" both become "cctv1"
            // and share one entry, while names that normalize to an empty string are dropped.
            for (name in activeNames) {
                val key = normalizeName(name)
                if (key.isNotEmpty()) {
                    normalizedToM3u.getOrPut(key) { mutableListOf() }.add(name)
                }
            }

            try {
                val factory = XmlPullParserFactory.newInstance()
                // With namespace awareness on, parser.name is the local name without any prefix.
                factory.isNamespaceAware = true
                val parser = factory.newPullParser()
                parser.setInput(inputStream, "UTF-8")

                var eventType = parser.eventType

                // fmt1 expects a 14-digit timestamp, a space and an offset such as +0800. fmt2
                // handles timestamps without an offset, which are read in the device time zone.
                val fmt1 = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ENGLISH).apply {
                    timeZone = TimeZone.getDefault()
                }
                val fmt2 = SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).apply {
                    timeZone = TimeZone.getDefault()
                }

                // channel ID -> list of matched M3U names (一个 channel ID 可能匹配多个 M3U 名)
                val channelMatchedM3u = HashMap<String, List<String>>()
                // channel ID -> logo URL
                val channelLogoMap = HashMap<String, String>()

                // 当前 <channel> 的 ID
                var curChannelId = ""
                // 当前 <programme> 的 channel 属性
                var curProgrammeChannel = ""
                // Raw attributes and title of the programme element currently open; they are
                // turned into an EpgProgram only at its end tag.
                var curStartStr = ""
                var curStopStr = ""
                var curTitle = ""

                // A single pass in document order. A programme is kept only if its channel ID was
                // already matched, so programmes that appear before their channel element are
                // dropped.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    val tag = parser.name

                    when (eventType) {
                        XmlPullParser.START_TAG -> when {
                            tag.equals("channel", ignoreCase = true) -> {
                                // A channel without an id attribute yields an empty ID, which
                                // disables display-name and logo capture until the next channel
                                // element.
                                curChannelId = parser.getAttributeValue(null, "id") ?: ""
                            }
                            tag.equals("display-name", ignoreCase = true) -> {
                                if (curChannelId.isNotEmpty()) {
                                    // nextText consumes the element's text and leaves the parser
                                    // on its end tag, so the next() at the bottom of the loop
                                    // moves past it.
                                    var epgName = parser.nextText().trim()
                                    if (epgName.isNotEmpty()) {
                                        displayNames[curChannelId] = epgName

                                        var matchedM3u = findMatchingNames(epgName, normalizedToM3u)
                                        if (matchedM3u.isNotEmpty()) {
                                            // 同一 channel ID 可能有多个 display-name 都匹配不同的 M3U 名
                                            val existing = channelMatchedM3u[curChannelId]
                                            if (existing != null) {
                                                // Merges the new matches with those from earlier
                                                // display-names of the same channel; distinct
                                                // removes names matched by more than one alias.
                                                matchedM3u = (matchedM3u + existing).distinct()
                                            }
                                            channelMatchedM3u[curChannelId] = matchedM3u
                                        }
                                    }
                                }
                            }
                            tag.equals("logo", ignoreCase = true) -> {
                                if (curChannelId.isNotEmpty()) {
                                    val logoUrl = parser.getAttributeValue(null, "src") ?: ""
                                    if (logoUrl.isNotEmpty()) {
                                        // A later logo element of the same channel overwrites an
                                        // earlier one.
                                        channelLogoMap[curChannelId] = logoUrl
                                    }
                                }
                            }
                            tag.equals("programme", ignoreCase = true) -> {
                                // The title is reset for each programme, so a programme without a
                                // title is skipped instead of inheriting the previous one.
                                curProgrammeChannel = parser.getAttributeValue(null, "channel") ?: ""
                                curStartStr  = parser.getAttributeValue(null, "start") ?: ""
                                curStopStr   = parser.getAttributeValue(null, "stop") ?: ""
                                curTitle     = ""
                            }
                            tag.equals("title", ignoreCase = true) -> {
                                // Titles outside a programme, or in a programme without a channel
                                // attribute, are ignored; a second title in the same programme
                                // overwrites the first.
                                if (curProgrammeChannel.isNotEmpty()) {
                                    curTitle = parser.nextText().trim()
                                }
                            }
                        }
                        XmlPullParser.END_TAG -> when {
                            tag.equals("programme", ignoreCase = true) && curProgrammeChannel.isNotEmpty() -> {
                                val matchedM3u = channelMatchedM3u[curProgrammeChannel]
                                if (!matchedM3u.isNullOrEmpty() && curTitle.isNotEmpty()) {
                                    try {
                                        // A time that cannot be parsed becomes 0, and formatClock
                                        // then returns an empty clock string for it.
                                        val startMs = parseTime(curStartStr, fmt1, fmt2)
                                        val stopMs  = parseTime(curStopStr, fmt1, fmt2)

                                        // 只添加到已匹配标准化名的频道
                                        val prog = EpgProgram(
                                            startMs,
                                            stopMs,
                                            curTitle,
                                            formatClock(startMs),
                                            formatClock(stopMs)
                                        )
                                        // One EpgProgram instance is shared by all matched
                                        // playlist names; each name is re-normalized so its key
                                        // matches later normalizeName lookups.
                                        for (m3uName in matchedM3u) {
                                            val key = normalizeName(m3uName)
                                            programsByChannel.getOrPut(key) { mutableListOf() }.add(prog)
                                        }
                                    } catch (_: Exception) {}
                                }
                                curProgrammeChannel = ""
                            }
                            tag.equals("channel", ignoreCase = true) -> {
                                // Closing the channel stops later display-name and logo elements
                                // from being attributed to it.
                                curChannelId = ""
                            }
                        }
                    }

                    eventType = parser.next()
                }

                // 将台标按 M3U 名存储
                logos.clear()
                // Logos go only to channel IDs that matched some playlist name. If several
                // channels map to one key, the channel the HashMap visits last wins.
                for ((channelId, logoUrl) in channelLogoMap) {
                    val matchedM3u = channelMatchedM3u[channelId]
                    if (matchedM3u != null) {
                        for (m3uName in matchedM3u) {
                            logos[normalizeName(m3uName)] = logoUrl
                        }
                    }
                }

                // 按开始时间排序所有频道的节目列表
                for (progs in programsByChannel.values) {
                    if (progs.size > 1) {
                        // Programmes are appended in file order, so each list is sorted here by
                        // start time.
                        progs.sortWith(compareBy { it.startMillis })
                    }
                }

                Log.d(TAG, "parseXml complete: ${programsByChannel.size} channels matched, total programs=${programsByChannel.values.sumOf { it.size }}")
                // 打印前10个匹配到的频道名用于调试
                val sampleKeys = programsByChannel.keys.take(10)
                for (k in sampleKeys) {
                    Log.d(TAG, "  matched: $k")
                }
            } finally {
                // The stream is closed in every case; parser exceptions are not caught here and
                // reach the caller.
                inputStream.close()
            }
        }

        /**
         * 在 M3U 标准化名映射中查找与 EPG 显示名匹配的名字（支持前缀匹配）。
         * 匹配策略:
         * 1. 精确标准化匹配：normalizeName(epgName) 直接命中
         * 2. 前缀匹配：一方是另一方的前缀，且剩余部分不以数字开头
         *    （"cctv5" 匹配 "cctv5+"，"cctv1" 不匹配 "cctv10"）
         */
        private fun findMatchingNames(
            epgName: String,
            normalizedToM3u: HashMap<String, MutableList<String>>
        ): List<String> {
            // A display name that normalizes to an empty string matches nothing.
            val eNorm = normalizeName(epgName)
            if (eNorm.isEmpty()) return emptyList()

            val result = mutableListOf<String>()

            // 精确匹配
            normalizedToM3u[eNorm]?.let { result.addAll(it) }

            // 前缀匹配：遍历所有标准化名
            for ((key, names) in normalizedToM3u) {
                // The exact key was already added above.
                if (key == eNorm) continue
                // key 是 eNorm 的前缀或者 eNorm 是 key 的前缀
                val shorter = if (key.length <= eNorm.length) key else eNorm
                val longer = if (key.length > eNorm.length) key else eNorm
                if (longer.startsWith(shorter)) {
                    // 只接受剩余部分不以数字开头的情况，避免 "cctv1" 匹配 "cctv10"
                    val rest = if (longer.length > shorter.length) longer.substring(shorter.length) else shorter.substring(longer.length)
                    // Any non-digit suffix is accepted, letters included, so "phoenix" also
                    // matches "phoenixnews".
                    if (rest.isNotEmpty() && !rest[0].isDigit()) {
                        result.addAll(names)
                    }
                }
            }

            // A name reached by both the exact and prefix paths appears only once.
            return result.distinct()
        }

        /** 时间格式 HH:mm */
        private fun formatClock(ms: Long): String {
            // Non-positive times, including the 0 from a failed parse, give an empty string;
            // formatting uses the default locale and time zone.
            if (ms <= 0) return ""
            return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
        }

        /** 标准化频道名：繁→简+去修饰词 */
        @JvmStatic fun normalizeName(name: String): String {
            // 繁体→简体
            val table = mapOf(
                '亞' to '亚', '衛' to '卫', '國' to '国', '視' to '视', '劇' to '剧',
                '鳳' to '凤', '華' to '华', '東' to '东', '動' to '动', '無' to '无',
                '線' to '线', '紀' to '纪', '錄' to '录', '樂' to '乐', '體' to '体',
                '戲' to '戏', '聞' to '闻', '資' to '资', '訊' to '讯', '綜' to '综',
                '合' to '合', '粵' to '粤', '語' to '语', '電' to '电', '影' to '影',
                '風' to '风', '雲' to '云', '兒' to '儿', '財' to '财', '經' to '经',
                '環' to '环', '鷹' to '鹰', '廣' to '广', '臺' to '台', '灣' to '湾',
                '門' to '门', '蓮' to '莲', '陽' to '阳', '驚' to '惊', '懸' to '悬',
                '歷' to '历', '軍' to '军', '農' to '农', '業' to '业', '學' to '学',
                '選' to '选', '產' to '产', '區' to '区', '畫' to '画', '藝' to '艺',
                '際' to '际', '發' to '发', '現' to '现', '實' to '实', '時' to '时'
            )
            // Each character listed in the table is replaced by its simplified form; every other
            // character is kept unchanged.
            val sb = StringBuilder()
            for (c in name) {
                sb.append(table[c] ?: c)
            }
            // Lowercasing first lets the suffix removals below catch "HD", "FHD" and "4K" in any
            // case.
            var r = sb.toString().lowercase()
            // 去除空格/连字符/下划线
            r = r.replace("[-_\\s]+".toRegex(), "")
            // 去除常见画质/分辨率后缀
            r = r.replace("fhd", "")
            r = r.replace("hd", "")
            r = r.replace("4k", "")
            r = r.replace("高清", "")
            r = r.replace("超清", "")
            r = r.replace("标清", "")
            r = r.replace("频道", "")
            // Runs after lowercasing and inserts lowercase text, so "中央5" becomes "cctv5" and
            // lines up with "CCTV-5".
            r = r.replace("中央", "cctv")
            return r
        }

        /** 解析 XMLTV 时间字符串 */
        private fun parseTime(str: String, fmt1: SimpleDateFormat, fmt2: SimpleDateFormat): Long {
            // The offset-aware format is tried first; SimpleDateFormat.parse reads only a prefix
            // of the string, so trailing text is tolerated.
            try {
                return fmt1.parse(str)?.time ?: 0
            } catch (_: Exception) {}
            try {
                // The fallback reads only the first 14 digits in local time and ignores any
                // offset. Strings shorter than 14 characters give 0.
                if (str.length >= 14) {
                    return fmt2.parse(str.substring(0, 14))?.time ?: 0
                }
            } catch (_: Exception) {}
            return 0
        }
    }
}
