/*
 * Sign-in input: username and password, both held as plain strings.
 */
package com.galvira.auroraboard.model

class SignInDetails(val username: String, val password: String)
