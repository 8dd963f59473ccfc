/*
 * Holds a potion's id, title, percent, health flag, action and tier.
 */
package com.calvelix.game

data class Potion(val id: String, val title: String, val percent: Int, val health: Boolean, val action: Int, val tier: Int)
