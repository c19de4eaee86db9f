// Part of the Firestore stand-in (see FirebaseFirestore.kt): maps custom objects to document maps
// (set(object)) and document maps back to objects (DocumentSnapshot.toObject). A property is a
// public getter (getX / isX), setter (setX) or public field; its key is the @PropertyName on that
// getter, setter or field, else the name with its first letter lower-cased. Kotlin properties are
// named through @get:PropertyName / @set:PropertyName. The class needs a no-argument constructor;
// document keys without a setter or field are skipped.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

internal object CustomClassMapper {

    fun serialize(bean: Any): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        for (method in bean.javaClass.methods) {
            if (isStatic(method) || method.declaringClass == Any::class.java || method.parameterTypes.isNotEmpty()) continue
            val name = method.name
            val base = when {
                name.startsWith("get") && name.length > 3 && method.returnType != Void.TYPE -> name.substring(3)
                name.startsWith("is") && name.length > 2 &&
                        (method.returnType == java.lang.Boolean.TYPE || method.returnType == java.lang.Boolean::class.java) -> name.substring(2)
                else -> continue
            }
            result[method.getAnnotation(PropertyName::class.java)?.value ?: decapitalize(base)] = method.invoke(bean)
        }
        for (field in bean.javaClass.fields) {
            if (isStatic(field)) continue
            result[field.getAnnotation(PropertyName::class.java)?.value ?: field.name] = field.get(bean)
        }
        return result
    }

    fun <T> toObject(data: Map<String, Any?>, valueType: Class<T>, where: String = ""): T {
        val constructor = try {
            valueType.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${valueType.name} does not define a no-argument constructor.")
        }
        constructor.isAccessible = true
        val instance = constructor.newInstance()
        val setters = HashMap<String, Method>()
        for (method in valueType.methods) {
            val name = method.name
            if (isStatic(method) || !name.startsWith("set") || name.length <= 3 || method.parameterTypes.size != 1) continue
            setters[method.getAnnotation(PropertyName::class.java)?.value ?: decapitalize(name.substring(3))] = method
        }
        val fields = valueType.fields.filter { !isStatic(it) }
            .associateBy { it.getAnnotation(PropertyName::class.java)?.value ?: it.name }
        // A key with neither setter nor field is dropped silently here; the Firestore SDK logs a
        // warning for it.
        for ((key, value) in data) {
            val fieldWhere = if (where.isEmpty()) key else "$where.$key"
            val setter = setters[key]
            val field = fields[key]
            try {
                when {
                    setter != null -> setter.invoke(instance, convert(value, setter.genericParameterTypes[0], fieldWhere))
                    field != null -> field.set(instance, convert(value, field.genericType, fieldWhere))
                }
            } catch (e: InvocationTargetException) {
                throw RuntimeException("Could not deserialize object. Setting field '$fieldWhere' failed: ${e.targetException}", e.targetException)
            }
        }
        return instance
    }

    private fun convert(value: Any?, type: Type, where: String): Any? {
        val raw: Class<*> = when (type) {
            is Class<*> -> type
            is ParameterizedType -> type.rawType as Class<*>
            is WildcardType -> return convert(value, type.upperBounds[0], where)
            else -> Any::class.java
        }
        if (value == null) {
            if (raw.isPrimitive) throw RuntimeException("Could not deserialize object. Can't convert null to ${raw.name} (found in field '$where')")
            return null
        }
        fun fail(): Nothing = throw RuntimeException(
            "Could not deserialize object. Failed to convert value of type ${value.javaClass.name} to ${raw.simpleName} (found in field '$where')"
        )
        // An enum type falls through to fail() here, whereas the Firestore SDK reads enums from
        // their name strings.
        return when (raw) {
            String::class.java -> value as? String ?: fail()
            Int::class.javaPrimitiveType, Int::class.javaObjectType ->
                if (value is Long && value.toInt().toLong() == value) value.toInt() else fail()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> value as? Long ?: fail()
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as? Number)?.toDouble() ?: fail()
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> (value as? Number)?.toFloat() ?: fail()
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as? Boolean ?: fail()
            Timestamp::class.java -> value as? Timestamp ?: fail()
            Date::class.java -> (value as? Timestamp)?.toDate() ?: fail()
            Any::class.java -> FirestoreStore.deepCopy(value)
            else -> when {
                raw.isAssignableFrom(ArrayList::class.java) ->
                    (value as? List<*>)?.mapTo(ArrayList()) { convert(it, typeArgument(type, 0), where) } ?: fail()
                raw.isAssignableFrom(HashMap::class.java) ->
                    (value as? Map<*, *>)?.entries?.associateTo(HashMap()) { it.key to convert(it.value, typeArgument(type, 1), where) }
                        ?: fail()
                value is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    toObject(value as Map<String, Any?>, raw, where)
                }
                else -> fail()
            }
        }
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index) ?: Any::class.java

    private fun decapitalize(name: String): String = name.substring(0, 1).lowercase() + name.substring(1)

    private fun isStatic(member: Member): Boolean = Modifier.isStatic(member.modifiers)
}
