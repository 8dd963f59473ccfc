/*
 * Enumerates six relic affixes, each holding only a Russian description of its combat effect, such
 * as lifesteal healing, resource return, resistance bypass or bleed removal.
 */
package com.calvelix.game

enum class RelicAffix(val description: String) {
    LEECH("Жатва: прямой урон лечит владельца на 6% нанесённого урона."),
    RESOLVE("Непреклонность: защитный навык возвращает 8 ресурса."),
    RIFT("Разрыв: атакующие навыки игнорируют ещё 15% сопротивления цели."),
    CLEANSE("Чистая кровь: защитный навык снимает кровотечение."),
    MERCY("Последний свет: лечение навыком сильнее на 20%, если ОЗ ниже 30%."),
    WOUND("Алая кромка: крит оставляет рану на два хода, 15% прямого урона за ход.")
}
