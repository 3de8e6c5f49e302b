/*
 * Sign-up input: username, email address and password, all plain strings.
 */
package com.galvira.auroraboard.model

class SignUpDetails(val username: String, val emailAddress: String, val password: String)
