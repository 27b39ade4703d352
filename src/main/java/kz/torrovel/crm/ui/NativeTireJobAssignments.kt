/*
 * Shows which worker performs each service of a job and, for jobs that can still be edited, opens
 * a dialog to pick one worker per service. Selections are kept in a state map that is seeded from
 * the current performers and changed through Picker. NativeTireAssignments.fields turns that map
 * into request fields, and a null result keeps Save disabled. Saving calls onAction with
 * "assign_services", those fields and the job's assignment revision, then closes the dialog.
 */
package kz.torrovel.crm.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kz.torrovel.crm.data.NativeTireAssignments

@Composable
fun NativeTireJobAssignments(
    job: JsonObject,
    data: JsonObject,
    busy: Boolean,
    waiting: Boolean,
    onAction: (String, Map<String, String>) -> Unit
) {
    val services = rows(job, "service_performers")
    // A job with no service rows renders nothing, not even the assign button.
    if (services.isEmpty()) return
    val workers = rows(data, "assignment_workers")
    val workerIds = workers.map { text(it, "id") }.toSet()
    // Only the exact string "true" enables a flag, so a blank or missing value counts as false.
    val supported = text(data, "service_assignment_supported") == "true"
    val canControl = supported && text(data, "can_control") == "true"
    // Editing needs assignment support, control rights and a status of new, in_progress or ready.
    val canEdit = canControl && text(job, "status") in setOf("new", "in_progress", "ready")
    // Keyed on job id and revision, so a reload that brings a new revision closes an open dialog.
    var showDialog by remember(text(job, "id"), text(job, "service_assignment_revision")) { mutableStateOf(false) }
    // Set only when employee_ids holds exactly one nonblank id: "7" gives "7", while "7,9" or ""
    // gives an empty string.
    val sharedEmployee = text(job, "employee_ids").split(",").filter { it.isNotBlank() }.singleOrNull().orEmpty()
    // Reset the edited assignments whenever the job, its revision or the dialog visibility changes
    val assignments = remember(text(job, "id"), text(job, "service_assignment_revision"), showDialog) {
        mutableStateMapOf<String, String>().apply {
            for (service in services) {
                val serviceId = text(service, "service_id")
                // With sharedEmployee "7", a service that has a blank employee_id starts
                // preselected with "7".
                val currentEmployee = text(service, "employee_id").ifBlank { sharedEmployee }
                put(serviceId, currentEmployee)
            }
        }
    }
    for (service in services) {
        Text(text(service, "service_name"), fontWeight = FontWeight.Bold)
        // Falls back to the job-wide employees text, then to "Не назначен" when both are blank.
        Text("Исполнитель: ${text(service, "full_name").ifBlank { text(job, "employees").ifBlank { "Не назначен" } }}")
    }
    if (canEdit) OutlinedButton(onClick = { showDialog = true }, enabled = !busy && !waiting) { Text("Назначить исполнителей") }

    if (showDialog) {
        val serviceIds = services.map { text(it, "service_id") }
        // Recomputed on each recomposition from the live map, so each picker change updates
        // whether Save is enabled.
        val assignmentFields = NativeTireAssignments.fields(serviceIds, assignments, workerIds)
        AlertDialog(
            onDismissRequest = { if (!busy) showDialog = false },
            title = { Text("Назначить исполнителей") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    for (service in services) {
                        val serviceId = text(service, "service_id")
                        Text(text(service, "service_name"), fontWeight = FontWeight.Bold)
                        Text("${text(service, "price")} ₸ · ${text(service, "performer_percent")}% исполнителю")
                        val workerId = assignments[serviceId]
                        // A preselected id that is missing from workers shows the placeholder
                        // instead of a name.
                        val selectedName = workers.firstOrNull { text(it, "id") == workerId }?.let { text(it, "full_name") } ?: "Выберите сотрудника"
                        // Writing to the state map triggers recomposition and re-runs the
                        // validation above.
                        Picker("Исполнитель", selectedName, workers.map { text(it, "id") to text(it, "full_name") }) { assignments[serviceId] = it }
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = assignmentFields != null && !busy && !waiting,
                    onClick = {
                        onAction("assign_services", (assignmentFields ?: emptyMap()) + ("assignment_revision" to text(job, "service_assignment_revision")))
                        showDialog = false
                    }
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { showDialog = false }) { Text("Закрыть") } }
        )
    }
}
