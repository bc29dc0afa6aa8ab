package com.valsarel.app.data

import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * Form checks.
 */
object Validate {

    /**
     * Starts with a letter; after that marks, spaces, dots, apostrophes and hyphens are allowed.
     */
    private val nameRe = Regex("^\\p{L}[\\p{L}\\p{M} .'-]*$")
    private val dmy = DateTimeFormatter.ofPattern("dd/MM/uuuu")

    /** Null, if the name is decent. */
    fun name(input: String): String? {
        val s = input.trim()
        return when {
            s.isEmpty() -> "Enter your first name"
            s.length > 30 -> "At most 30 letters"
            !nameRe.matches(s) -> "Letters only"
            else -> null
        }
    }

    /** E.164 form, or null if it is not an Indian mobile number. */
    fun phone(input: String): String? {
        var d = input.filter { it.isDigit() }
        // Twelve digits starting 91 carry the country code; dropping it leaves the ten-digit
        // national number.
        if (d.length == 12 && d.startsWith("91")) d = d.drop(2)
        if (d.length != 10 || d[0] !in '6'..'9') return null
        return "+91$d"
    }

    /** Birth date as dd/mm/yyyy; at least 18 years ago and not in the future. Returned as ISO. */
    fun birthDate(input: String, today: LocalDate = LocalDate.now()): Result<String> {
        val date = try {
            LocalDate.parse(input.trim(), dmy)
        } catch (e: DateTimeParseException) {
            return Result.failure(IllegalArgumentException("Enter date as dd/mm/yyyy"))
        }
        if (date.isAfter(today)) return Result.failure(IllegalArgumentException("Date is in the future"))
        // Period counts whole years, so someone turning 18 tomorrow is still rejected.
        if (Period.between(date, today).years < 18) return Result.failure(IllegalArgumentException("You must be 18 or older"))
        return Result.success(date.toString())
    }

    /** Age instead of the full date; gives 1 January of the birth year as ISO. */
    fun birthFromAge(input: String, today: LocalDate = LocalDate.now()): Result<String> {
        val age = input.trim().toIntOrNull()
            ?: return Result.failure(IllegalArgumentException("Enter the age in numbers"))
        if (age < 18) return Result.failure(IllegalArgumentException("Must be 18 or older"))
        if (age > 99) return Result.failure(IllegalArgumentException("Enter a real age"))
        // Only the year is derived: age 30 gives 1 January thirty years before this year.
        return Result.success(LocalDate.of(today.year - age, 1, 1).toString())
    }

    /** Current age for an ISO birth date, or null if it is missing or unreadable. */
    fun ageOf(iso: String?, today: LocalDate = LocalDate.now()): Int? = runCatching {
        // take(10) keeps the yyyy-mm-dd part of a longer timestamp; null or unreadable input ends
        // as null.
        Period.between(LocalDate.parse(iso!!.take(10)), today).years
    }.getOrNull()

    /**
     * Suggest a public id from plain names: the first word of up to two names, joined by an underscore.
     */
    fun readyHandle(vararg names: String): String {
        val parts = names
            .map { it.trim().lowercase().split(Regex("\\s+")).first().filter { c -> c in 'a'..'z' }.take(11) }
            .filter { it.isNotEmpty() }
            .take(2)
        // Empty when no name holds any a to z letter.
        return parts.joinToString("_").take(24)
    }

    /** The normalized handle if it is allowed, otherwise null. */
    fun handle(input: String): String? {
        val h = input.trim().lowercase()
        return if (h.matches(Regex("^[a-z0-9_.]{3,24}$"))) h else null
    }
}
