package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.PostItem

// Лайки рилсов в общей ленте (серверный ответ — источник истины).

// Ставит/снимает лайк и возвращает обновлённый рилс через onChange.
internal suspend fun toggleLike(
    liked: Boolean,
    vm: AppViewModel,
    r: PostItem,
    onChange: (PostItem) -> Unit,
) {
    try {
        // liked means the reel is currently liked, so it is unliked.
        val res = if (liked) vm.api.unreact(r.id) else vm.api.react(r.id, "LIKE")
        onChange(r.copy(likes = res.likes, likedByMe = res.liked, myReaction = res.myReaction))
    } catch (e: ApiException) {
        // On failure onChange is not called, so the reel stays unchanged.
        vm.setToast(e.message)
    }
}
