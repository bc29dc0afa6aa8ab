/*
 * Defines a serializable suggestion record in which only the identity fields are required.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding needs id, handle, kind and category; any other field left out of the input takes its
 * default, such as score 0 or an empty list.
 */
@Serializable
data class Suggestion(
  val id: String,
  val handle: String,
  val kind: String,
  val category: String,
  val city: String? = null,
  val verified: Boolean = false,
  val avatarUrl: String? = null,
  val score: Int = 0,
  val common: List<String> = emptyList(),
  val mutualFriends: Int = 0,
  val sameCity: Boolean = false,
  val names: String? = null,
  val people: List<Person> = emptyList(),
  val verifiedCouple: Boolean = false,
  val premium: Boolean = false,
)
