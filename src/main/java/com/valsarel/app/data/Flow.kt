/*
 * Maps the current user to the first unmet onboarding stage, testing conditions in order so that
 * earlier gaps take priority.
 */
package com.valsarel.app.data

/** Последовательность онбординга / состояние пользователя. */
fun stageFor(me: Me?): Stage = when {
    me == null -> Stage.LOGIN
    me.profileId == null -> Stage.CHOOSE_PROFILE   // профиль ещё не выбран
    me.gender == null || me.birthDate == null -> Stage.BASICS
    me.needsName -> Stage.NAME
    me.profileId == null -> Stage.CHOOSE_PROFILE
    // Only draft couple profiles wait for a partner invite.
    me.profileKind == "COUPLE" && me.profileStatus == "DRAFT" -> Stage.INVITE_PARTNER
    else -> Stage.MAIN
}
