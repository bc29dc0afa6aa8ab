package com.valsarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.valsarel.app.AppViewModel
import com.valsarel.app.R
import com.valsarel.app.data.PublicProfile

/** Apply the block after confirmation. */
@Composable
private fun ProfileBlockButton(
    vm: AppViewModel,
    onBack: () -> Unit,
    profile: PublicProfile,
    confirmBlock: MutableState<Boolean>,
) = TextButton(
    onClick = {
        confirmBlock.value = false
        vm.run(onDone = onBack) { vm.api.block(profile.id) }
    },
) {
    // The confirm flag is cleared before vm.run gets the block call, and onBack is passed as its
    // onDone.
    Text(stringResource(R.string.block_confirm), color = Err)
}
