/*
 * Another stateless AvatarAction, matched by type just like AvatarClear.
 */
package com.galvira.auroraboard.model

class AvatarDoNotChange : AvatarAction
