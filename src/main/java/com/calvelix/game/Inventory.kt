package com.calvelix.game

// finished is SaveCodec's name for equip: an old save gets the weapon put on once its battle is over.
/** Добавляет герою стартовое оружие класса и, если нужно, надевает его. */
fun Hero.withStarter(finished: Boolean = true, equip: Boolean = finished): Hero {
    val starter = Items.starter(heroClass)
    return copy(
        inventory = inventory + (starter.id to maxOf(1, inventory[starter.id] ?: 0)),
        equipment = if (equip) equipment + (Slot.WEAPON to starter.id) else equipment,
    )
}
