/*
 * Groups workspace items into bays, waiting and parking lists for one board.
 */
package kz.torrovel.crm.data

data class NativeWashBoard(
    val bays: List<WorkspaceItem>,
    val waiting: List<WorkspaceItem>,
    val parking: List<WorkspaceItem>,
)
