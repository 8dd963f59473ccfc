/*
 * Lists eight subclasses, two per base HeroClass, each with its base class and a title string.
 */
package com.calvelix.game

enum class Subclass(val base: HeroClass, val title: String) {
    SHIELD(HeroClass.WARRIOR, "Дредноут"), SWORD(HeroClass.WARRIOR, "Ландскнехт"),
    ELEMENT(HeroClass.MAGE, "Огнеборец"), CURSE(HeroClass.MAGE, "Айсколлер"),
    ARCHER(HeroClass.RANGER, "Токсот"), TRAPPER(HeroClass.RANGER, "Димахер"),
    PRIEST(HeroClass.ACOLYTE, "Бишоп"), INQUISITOR(HeroClass.ACOLYTE, "Инквизитор");
}
