package com.galvira.auroraboard.failure

import kotlin.reflect.KClass

/**
 * Tags a wrapped issue with the field it belongs to; the message is the wrapped one.
 */
abstract class ValidationIssueDecorator(
	private val validationIssue: ValidationIssue
) : ValidationIssue {
	override val message: String get() = validationIssue.message

	override fun isa(kClass: KClass<*>): Boolean = kClass.java.isInstance(this) || validationIssue.isa(kClass)
}
