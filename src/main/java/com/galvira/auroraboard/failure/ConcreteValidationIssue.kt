/*
 * A leaf issue holding a message key; isa checks only itself.
 */
package com.galvira.auroraboard.failure

import kotlin.reflect.KClass

class ConcreteValidationIssue(override val message: String) : ValidationIssue {
	override fun isa(kClass: KClass<*>): Boolean = kClass.java.isInstance(this)
}
