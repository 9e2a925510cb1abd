/*
 * Stands in for MapLibre's android-sdk class Expression (a plain stand-in so the app's code runs on
 * the JVM; no rendering): the literal, get, == and != expressions the app's layer filters use,
 * evaluated against a feature's properties when the map is queried.
 */
package org.maplibre.android.style.expressions

import org.maplibre.geojson.Feature

class Expression private constructor(private val operator: String, private val arguments: List<Any>) {
    internal fun evaluate(feature: Feature): Any? = when (operator) {
        "literal" -> arguments[0]
        "get" -> feature.getProperty(arguments[0] as String)
            ?.takeIf { it.isJsonPrimitive }
            ?.asJsonPrimitive
            ?.let { value ->
                when {
                    value.isBoolean -> value.asBoolean
                    value.isNumber -> value.asDouble
                    else -> value.asString
                }
            }
        "==" -> operand(0, feature) == operand(1, feature)
        else -> operand(0, feature) != operand(1, feature)
    }

    private fun operand(index: Int, feature: Feature) = (arguments[index] as Expression).evaluate(feature)

    companion object {
        @JvmStatic fun literal(value: Boolean) = Expression("literal", listOf(value))
        @JvmStatic fun get(key: String) = Expression("get", listOf(key))
        @JvmStatic fun eq(compareOne: Expression, compareTwo: Expression) = Expression("==", listOf(compareOne, compareTwo))
        @JvmStatic fun neq(compareOne: Expression, compareTwo: Expression) = Expression("!=", listOf(compareOne, compareTwo))
    }
}
