package com.valsarel.app.live

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Трекинг лиц между результатами детектора. Каждое найденное лицо — трек:
 * последний прямоугольник, скорость центра и момент, когда его видели.
 * `cover(t)` сдвигает прямоугольник по скорости и добавляет запас от
 * последней видимой координаты. Лицо пропало — трек живёт `holdMs` и уходит.
 *
 * Потокобезопасно (все методы synchronized).
 * @property holdMs сколько держится трек без обновлений; столько же — предел экстраполяции.
 * @property snug тугая настройка: меньший запас вокруг лица.
 */
class FaceTracker(private val holdMs: Long = 800L, private val snug: Boolean = false) {

    /**
     * Velocity is in pixels per millisecond of `t`; `seen` is the `t` of the last update that
     * matched this track.
     */
    private class Track(var box: PxRect, var vx: Float, var vy: Float, var seen: Long)

    private val tracks = ArrayList<Track>()

    /**
     * Все `found` сопоставляются с треками жадно по ближайшему центру и
     * сдвигают/добавляют трек; скорость — сглаженное EMA центра на реальной
     * дельте между обновлениями.
     */
    @Synchronized
    fun update(found: List<PxRect>, t: Long) {
        /**
         * Each track takes at most one detection per call; new tracks are also marked so a later
         * face in the same batch can't merge into them.
         */
        val matched = HashSet<Track>()
        for (f in found) {
            val fcx = (f.left + f.right) / 2f
            val fcy = (f.top + f.bottom) / 2f
            // Greedy matching: the order of `found` decides which face gets a contested track.
            val near = tracks.asSequence().filter { it !in matched }.minByOrNull {
                hypot(cx(it.box) - fcx, cy(it.box) - fcy)
            }
            // The match radius scales with size: for a 100 px wide face, a centre more than 160 px
            // away starts a new track.
            if (near == null || hypot(cx(near.box) - fcx, cy(near.box) - fcy) >=
                max(f.width, near.box.width) * 1.6f
            ) {
                // Близкого трека нет — новое лицо, старые скорости не наследуем.
                val fresh = Track(f, 0f, 0f, t)
                matched += fresh
                tracks += fresh
                continue
            }
            // Clamped to 1 ms so two updates with the same timestamp don't divide by zero.
            val dt = max(1L, t - near.seen).toFloat()
            // Half old velocity plus half new: with vx 0 and a 30 px shift over 100 ms, vx becomes
            // 0.15 px/ms.
            near.vx = near.vx * 0.5f + ((fcx - cx(near.box)) * 0.5f / dt)
            near.vy = near.vy * 0.5f + ((fcy - cy(near.box)) * 0.5f / dt)
            near.box = f
            near.seen = t
            matched += near
        }
        tracks.removeAll { t - it.seen > holdMs } // давно не виденные — долой
    }

    /** Покрытие на момент `t` (`w`/`h` — границы буфера). */
    @Synchronized
    fun cover(t: Long, w: Int, h: Int): List<PxRect> {
        tracks.removeAll { t - it.seen > holdMs }
        return tracks.map { tr ->
            val dt = min(holdMs, max(0L, t - tr.seen)).toFloat()
            val dx = (tr.vx * dt).roundToInt() // сколько по скорости проедет за dt
            val dy = (tr.vy * dt).roundToInt()
            val side = max(tr.box.width, tr.box.height)
            // Запас растёт со скоростью и с временем, прошедшим с последнего обновления.
            val speed = hypot(tr.vx, tr.vy)
            // For a snug track with side 200, speed 0.1, dt 400 and holdMs 800, the margin is 3 +
            // 6 + 20 = 29 px.
            val margin = if (snug) {
                (side * 0.015f + speed * 60f + side * 0.2f * (dt / holdMs)).roundToInt()
            } else {
                (side * 0.06f + speed * 120f + side * 0.35f * (dt / holdMs)).roundToInt()
            }
            // Covers both the last box and its shifted copy, with an extra quarter of the shift on
            // every side, clipped to the buffer.
            PxRect(
                max(0, min(tr.box.left, tr.box.left + dx) - margin - abs(dx) / 4),
                max(0, min(tr.box.top, tr.box.top + dy) - margin - abs(dy) / 4),
                min(w, max(tr.box.right, tr.box.right + dx) + margin + abs(dx) / 4),
                min(h, max(tr.box.bottom, tr.box.bottom + dy) + margin + abs(dy) / 4),
            )
        }
    }

    @Synchronized
    fun clear() = tracks.clear()

    private fun cx(r: PxRect): Float = (r.left + r.right) / 2f

    private fun cy(r: PxRect): Float = (r.top + r.bottom) / 2f
}
