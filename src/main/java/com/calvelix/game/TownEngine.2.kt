package com.calvelix.game

import java.math.BigDecimal

/**
 * Grams are scaled by three decimals, so 1500 becomes "1,5 кг".
 */
fun weightText(grams: Long): String {
    val kg = BigDecimal.valueOf(grams, 3).stripTrailingZeros().toPlainString()
    return "${kg.replace('.', ',')} кг"
}

/**
 * 1250 basis points become "12,5%".
 */
fun chanceText(basisPoints: Int): String =
    "${BigDecimal.valueOf(basisPoints.toLong(), 2).stripTrailingZeros().toPlainString().replace('.', ',')}%"
