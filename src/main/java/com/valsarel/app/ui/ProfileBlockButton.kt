package com.valsarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.valsarel.app.AppViewModel
import com.valsarel.app.R
import com.valsarel.app.data.PublicProfile
import com.valsarel.app.ui.theme.Liber

/** Apply the block after confirmation. */
@Composable
internal fun ProfileBlockButton(
    vm: AppViewModel,
    onBack: () -> Unit,
    profile: PublicProfile,
    confirmBlock: MutableState<Boolean>,
) = TextButton(
    onClick = {
        confirmBlock.value = false
        vm.run(onOk = onBack) { vm.api.block(profile.id) }
    },
) {
    // The confirm flag is cleared before vm.run gets the block call, and onBack is passed as its
    // onOk.
    Text(stringResource(R.string.block_confirm), color = Liber.danger)
}
