/*
 * Represents an array whose element is any reflection Type, such as a parameterized type. Its name
 * is the element's name plus "[]", with array classes expanded recursively by typeToString, and it
 * equals any GenericArrayType with an equal component.
 */
package unnamed

import java.lang.reflect.GenericArrayType
import java.lang.reflect.Type

import kotlin.ExperimentalStdlibApi

@ExperimentalStdlibApi
internal class GenericArrayTypeImpl(private val elementType: Type): GenericArrayType, Type {
    override fun getGenericComponentType(): Type = elementType

    override fun getTypeName(): String = "${typeToString(elementType)}[]"

    override fun equals(other: Any?): Boolean =
        other is GenericArrayType && elementType == other.genericComponentType

    /**
     * Hashes only the component, matching equals.
     */
    override fun hashCode(): Int = genericComponentType.hashCode()

    override fun toString(): String = typeName
}

/** An array class reads as its component's name and "[]"; other types as their toString. */
private fun typeToString(type: Type): String =
    if (type is Class<*>) {
        if (type.isArray) "${typeToString(type.componentType)}[]" else type.name
    } else {
        type.toString()
    }
