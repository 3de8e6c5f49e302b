/*
 * Wraps one Wall so that it can appear as a profile item.
 */
package com.galvira.auroraboard.model

class ProfileExhibitsItem(val wall: Wall): ProfileItem
