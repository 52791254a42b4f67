/*
 * Keeps the player's progress, wallet, settings and lifetime stats in one Preferences DataStore
 * and exposes them as a Flow of PlayerState. Reads go through toState, which fills missing keys
 * with defaults and decodes the JSON-encoded star map and list of cleared days. Each mutation runs
 * in a single DataStore edit. It rebuilds the current state from the MutablePreferences and then
 * writes the changes, so each read-modify-write is applied as one transaction. The clear-recording
 * methods share recordCommonStats for counters, and purchases report success through a local flag
 * set inside the edit block.
 */
package com.ralmelin.arrowgo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/** The app's one Preferences DataStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "arrowgo")

/**
 * DataStore-backed persistence for the whole [PlayerState] (plus stats & daily days).
 * One Preferences store holds it all.
 */
class ProgressRepository(private val context: Context) {

    // Emits a freshly decoded PlayerState every time the store changes.
    val state: Flow<PlayerState> = context.dataStore.data.map { toState(it) }

    private fun toState(p: Preferences): PlayerState {
        // Most fallbacks come from a default PlayerState. The flags and stat counters use literal
        // fallbacks instead, and unlockedThemes falls back to "paper" before the comma-separated
        // string is split.
        val def = PlayerState()
        return PlayerState(
            journeyLevel = p[Keys.journeyLevel] ?: def.journeyLevel,
            expertLevel = p[Keys.expertLevel] ?: def.expertLevel,
            rushBestScore = p[Keys.rushBestScore] ?: def.rushBestScore,
            stars = parseStars(p[Keys.starsJson]),
            coins = p[Keys.coins] ?: def.coins,
            hints = p[Keys.hints] ?: def.hints,
            wands = p[Keys.wands] ?: def.wands,
            soundOn = p[Keys.soundOn] ?: true,
            hapticsOn = p[Keys.hapticsOn] ?: true,
            reducedMotion = p[Keys.reducedMotion] ?: false,
            themeId = p[Keys.themeId] ?: def.themeId,
            unlockedThemes = (p[Keys.unlockedThemes] ?: "paper")
                .split(',').filter { it.isNotBlank() }.toSet(),
            tutorialDone = p[Keys.tutorialDone] ?: false,
            clearedDailyDays = parseDailyDays(p[Keys.dailyDaysJson]),
            arrowsEscaped = p[Keys.arrowsEscaped] ?: 0L,
            levelsCleared = p[Keys.levelsCleared] ?: 0,
            perfectClears = p[Keys.perfectClears] ?: 0,
            bestCombo = p[Keys.bestCombo] ?: 0,
            totalTaps = p[Keys.totalTaps] ?: 0L,
            blockedTaps = p[Keys.blockedTaps] ?: 0L,
        )
    }

    // Stars are kept as a JSON object keyed by level number, so {"3":2} decodes to level 3 with 2
    // stars. Any malformed content, including a non-numeric key, yields an empty map instead of an
    // exception.
    private fun parseStars(json: String?): Map<Int, Int> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val o = JSONObject(json)
            buildMap { for (k in o.keys()) put(k.toInt(), o.getInt(k)) }
        } catch (e: Exception) { emptyMap() }
    }

    // JSON object keys must be strings, so level numbers are stringified here and turned back into
    // ints by parseStars.
    private fun starsToJson(map: Map<Int, Int>): String {
        val o = JSONObject()
        for ((k, v) in map) o.put(k.toString(), v)
        return o.toString()
    }

    // Reads a JSON array of epoch-day numbers. Malformed content gives an empty set, so every day
    // would count as uncleared.
    private fun parseDailyDays(json: String?): Set<Long> {
        if (json.isNullOrBlank()) return emptySet()
        return try {
            val a = JSONArray(json)
            buildSet { for (i in 0 until a.length()) add(a.getLong(i)) }
        } catch (e: Exception) { emptySet() }
    }

    // Sorting descending before the cap means the oldest days are dropped. With 900 stored days,
    // only the 800 largest epoch days are written.
    private fun dailyDaysToJson(days: Set<Long>): String {
        val a = JSONArray()
        // keep the most recent ~800 days so the store stays bounded
        days.sortedDescending().take(800).forEach { a.put(it) }
        return a.toString()
    }

    /** Record a daily mission clear; returns true if this was the FIRST clear of that day. */
    suspend fun recordDailyClear(epochDay: Long, coinsEarned: Int, arrows: Int, taps: Int, blocked: Int, combo: Int): Boolean {
        // The edit lambda cannot return a value, so the result is captured here and read only
        // after edit has finished.
        var first = false
        context.dataStore.edit { p ->
            val cur = toState(p)
            // Checked before adding the day. A repeat clear of the same day returns false but
            // still adds coins and stats.
            first = epochDay !in cur.clearedDailyDays
            p[Keys.dailyDaysJson] = dailyDaysToJson(cur.clearedDailyDays + epochDay)
            p[Keys.coins] = cur.coins + coinsEarned
            // Daily clears never count toward perfectClears.
            recordCommonStats(p, cur, arrows, taps, blocked, combo, perfect = false)
        }
        return first
    }

    suspend fun setTutorialDone() = context.dataStore.edit { it[Keys.tutorialDone] = true }

    // ----- mutations -----

    /** Record a cleared Journey level with its earned stars; advances unlock. */
    suspend fun recordJourneyClear(level: Int, stars: Int, coinsEarned: Int, arrows: Int, taps: Int, blocked: Int, combo: Int) {
        context.dataStore.edit { p ->
            val cur = toState(p)
            val map = cur.stars.toMutableMap()
            // Stars only ratchet upward: replaying level 4 for 1 star after an earlier 3 keeps 3.
            map[level] = maxOf(map[level] ?: 0, stars)
            p[Keys.starsJson] = starsToJson(map)
            // journeyLevel is the highest unlocked level. Clearing level 5 while it is 3 sets it
            // to 6, and replaying an older level never lowers it.
            p[Keys.journeyLevel] = maxOf(cur.journeyLevel, level + 1)   // unlock next
            p[Keys.coins] = cur.coins + coinsEarned
            // A clear counts as perfect only when it earned 3 stars.
            recordCommonStats(p, cur, arrows, taps, blocked, combo, perfect = stars == 3)
        }
    }

    // Like the Journey clear but without stars. The caller decides whether the clear was perfect.
    suspend fun recordExpertClear(level: Int, coinsEarned: Int, arrows: Int, taps: Int, blocked: Int, combo: Int, perfect: Boolean) {
        context.dataStore.edit { p ->
            val cur = toState(p)
            p[Keys.expertLevel] = maxOf(cur.expertLevel, level + 1)
            p[Keys.coins] = cur.coins + coinsEarned
            recordCommonStats(p, cur, arrows, taps, blocked, combo, perfect)
        }
    }

    // Rush bypasses recordCommonStats, so levelsCleared, perfectClears and the tap counters stay
    // unchanged.
    suspend fun recordRushResult(score: Int, coinsEarned: Int, arrows: Int, combo: Int) {
        context.dataStore.edit { p ->
            val cur = toState(p)
            p[Keys.rushBestScore] = maxOf(cur.rushBestScore, score)
            p[Keys.coins] = cur.coins + coinsEarned
            p[Keys.arrowsEscaped] = cur.arrowsEscaped + arrows
            p[Keys.bestCombo] = maxOf(cur.bestCombo, combo)
        }
    }

    /** Record a casual clear: coins + stats only — never touches Journey progress. */
    suspend fun recordCasualClear(coinsEarned: Int, arrows: Int, taps: Int, blocked: Int, combo: Int) {
        context.dataStore.edit { p ->
            val cur = toState(p)
            p[Keys.coins] = cur.coins + coinsEarned
            recordCommonStats(p, cur, arrows, taps, blocked, combo, perfect = false)
        }
    }

    // Writes into p using the cur snapshot taken inside the same edit. Each call adds exactly one
    // to levelsCleared, whatever the mode.
    private fun recordCommonStats(p: MutablePreferences, cur: PlayerState, arrows: Int, taps: Int, blocked: Int, combo: Int, perfect: Boolean) {
        p[Keys.arrowsEscaped] = cur.arrowsEscaped + arrows
        p[Keys.levelsCleared] = cur.levelsCleared + 1
        if (perfect) p[Keys.perfectClears] = cur.perfectClears + 1
        p[Keys.bestCombo] = maxOf(cur.bestCombo, combo)
        p[Keys.totalTaps] = cur.totalTaps + taps
        p[Keys.blockedTaps] = cur.blockedTaps + blocked
    }

    /** Spend a hint (uses a bag if available, else pays coins). Returns false if can't afford. */
    suspend fun consumeHint(priceCoins: Int): Boolean = consumeBooster(Keys.hints, priceCoins)
    // Same rules as consumeHint, applied to the wand count.
    suspend fun consumeWand(priceCoins: Int): Boolean = consumeBooster(Keys.wands, priceCoins)

    // Reads the raw keys rather than calling toState. When the key is absent, the default bag
    // count comes from PlayerState, chosen by comparing the key with Keys.hints. Owned bags are
    // spent before coins: with 1 hint and 500 coins, hints drop to 0 and coins are untouched. With
    // 0 bags, 30 coins and a price of 50, it returns false and writes nothing.
    private suspend fun consumeBooster(key: Preferences.Key<Int>, price: Int): Boolean {
        var ok = false
        context.dataStore.edit { p ->
            val bags = p[key] ?: (if (key == Keys.hints) PlayerState().hints else PlayerState().wands)
            val coins = p[Keys.coins] ?: PlayerState().coins
            if (bags > 0) { p[key] = bags - 1; ok = true }
            else if (coins >= price) { p[Keys.coins] = coins - price; ok = true }
            else ok = false
        }
        return ok
    }

    /** Unlock a theme by paying [price]; returns true if purchased (or already owned). */
    suspend fun unlockTheme(id: String, price: Int): Boolean {
        var ok = false
        context.dataStore.edit { p ->
            val cur = toState(p)
            // An owned theme returns true without charging. With too few coins no branch matches,
            // so ok stays false and nothing is written.
            when {
                id in cur.unlockedThemes -> ok = true
                cur.coins >= price -> {
                    p[Keys.coins] = cur.coins - price
                    // Themes are stored as a comma-joined string, which toState splits back into a
                    // set.
                    p[Keys.unlockedThemes] = (cur.unlockedThemes + id).joinToString(",")
                    ok = true
                }
            }
        }
        return ok
    }

    // Writes the id as given. Ownership is handled by unlockTheme, not here.
    suspend fun setTheme(id: String) = context.dataStore.edit { it[Keys.themeId] = id }
    suspend fun setSound(on: Boolean) = context.dataStore.edit { it[Keys.soundOn] = on }
    suspend fun setHaptics(on: Boolean) = context.dataStore.edit { it[Keys.hapticsOn] = on }
    suspend fun setReducedMotion(on: Boolean) = context.dataStore.edit { it[Keys.reducedMotion] = on }

    // These string names are what is on disk, so renaming one orphans previously saved values. The
    // Long keys (arrowsEscaped, totalTaps, blockedTaps) must keep their type, because reads and
    // writes use the same typed key.
    private object Keys {
        val journeyLevel = intPreferencesKey("journey_level")
        val expertLevel = intPreferencesKey("expert_level")
        val rushBestScore = intPreferencesKey("rush_best_score")
        val starsJson = stringPreferencesKey("stars_json")
        val coins = intPreferencesKey("coins")
        val hints = intPreferencesKey("hints")
        val wands = intPreferencesKey("wands")
        val soundOn = booleanPreferencesKey("sound_on")
        val hapticsOn = booleanPreferencesKey("haptics_on")
        val reducedMotion = booleanPreferencesKey("reduced_motion")
        val themeId = stringPreferencesKey("theme_id")
        val unlockedThemes = stringPreferencesKey("unlocked_themes")
        val tutorialDone = booleanPreferencesKey("tutorial_done")
        val dailyDaysJson = stringPreferencesKey("daily_days_json")
        val arrowsEscaped = longPreferencesKey("arrows_escaped")
        val levelsCleared = intPreferencesKey("levels_cleared")
        val perfectClears = intPreferencesKey("perfect_clears")
        val bestCombo = intPreferencesKey("best_combo")
        val totalTaps = longPreferencesKey("total_taps")
        val blockedTaps = longPreferencesKey("blocked_taps")
    }
}
