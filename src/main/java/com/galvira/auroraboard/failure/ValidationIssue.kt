package com.galvira.auroraboard.failure

import kotlin.reflect.KClass

/**
 * message is a key into the string resources. isa tells whether the issue is, or wraps, an issue
 * of the given class.
 */
interface ValidationIssue {
	val message: String

	fun isa(kClass: KClass<*>): Boolean
}
