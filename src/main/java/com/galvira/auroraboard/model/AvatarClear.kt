/*
 * A stateless AvatarAction that is told apart from the others only by its type.
 */
package com.galvira.auroraboard.model

class AvatarClear : AvatarAction
