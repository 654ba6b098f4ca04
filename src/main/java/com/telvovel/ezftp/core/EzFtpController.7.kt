package com.telvovel.ezftp.core

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class EzFtpController(
  private val local: LocalGateway,
  private val scope: CoroutineScope,
  private val io: CoroutineDispatcher
) {

  private val _state: MutableStateFlow<AppState> = MutableStateFlow(AppState())

  private var pendingUnzip: PendingUnzip? = null

  private var unzipSource: Path? = null

  fun answerUnzip(choice: UnzipChoice) {
    val plan = pendingUnzip
    val conflict = _state.value.unzipConflict
    // Answers that arrive with no pending plan or no conflict on screen are ignored, so a repeated
    // tap cannot resume twice.
    if (plan == null || conflict == null) return
    when (choice) {
      UnzipChoice.CANCEL -> cancelUnzip()
      UnzipChoice.SKIP -> {
        plan.resolved.add(conflict.name)
        // Adding to resolved stops the scan asking again, and adding to skipped makes the
        // extraction filter leave the existing file alone.
        plan.skipped.add(conflict.name)
        update { it.copy(unzipConflict = null) }
        scope.launch(io) { advanceUnzip() }
      }
      UnzipChoice.OVERWRITE -> {
        plan.resolved.add(conflict.name)
        update { it.copy(unzipConflict = null) }
        scope.launch(io) { advanceUnzip() }
      }
      UnzipChoice.OVERWRITE_ALL -> {
        // With this set, advanceUnzip skips the conflict scan entirely for the remaining entries.
        plan.overwriteAll = true
        plan.resolved.add(conflict.name)
        update { it.copy(unzipConflict = null) }
        scope.launch(io) { advanceUnzip() }
      }
    }
  }

  private fun browseStart(): StartPlace? {
    _state.value.localStack.lastOrNull()?.let { top ->
      if (local.directoryFile(top.id) != null) return StartPlace(top.id, top.label)
    }
    (local.storageRoot()?.let { return it }); local.preferredStart()?.let { if (local.directoryFile(it.id) != null) return it }
    return (runCatching { local.directoryFile("imports:") }
      .getOrNull()?.let { StartPlace("imports:", "Imported files") }) ?: local.preferredStart()
  }

  private fun publishChooser(zipName: String, defaultId: String, defaultLabel: String, pickerOngoing: Boolean) {
    val folders = runCatching { local.list(defaultId).filter { it.directory }.sortedForDisplay() }.getOrDefault(emptyList())
    val context = _state.value.localStack.lastOrNull()?.id ?: defaultId
    val shortcuts = runCatching { local.unzipShortcuts(context) }.getOrDefault(emptyList())
    update { it.copy(screen = Screen.Browser, unzipChooser = UnzipChooser(zipName, defaultId, defaultLabel, folders, shortcuts, pickerOngoing), unzipConflict = null) }
  }

  private fun advanceUnzip() {
    val plan = pendingUnzip ?: return
    val destination = local.directoryFile(plan.destinationId)
    // If the destination can no longer be opened, the plan is dropped and the user has to start
    // the unzip again.
    if (destination == null) {
      pendingUnzip = null
      update { it.copy(error = "Could not open the destination folder.", unzipConflict = null) }
      return
    }
    // Ask about the first unresolved entry that would overwrite an existing file.
    if (!plan.overwriteAll) for (entry in plan.entries) {
      if (entry.name in plan.resolved) continue
      // Names that cannot be resolved inside the destination are not asked about.
      val target = runCatching { SafePaths.resolveInside(destination, entry.name) }.getOrNull() ?: continue
      // Only an existing regular file counts as a conflict, and an existing directory does not.
      if (!Files.isRegularFile(target)) continue
      val existing = target
      val conflict = UnzipConflict(
        entry.name,
        Files.size(existing),
        entry.size,
        plan.destinationLabel
      )
      update { it.copy(unzipConflict = conflict) }
      // The plan stays pending, and answerUnzip resumes the scan from here.
      return
    }
    try {
      update { it.copy(unzipConflict = null, unzipProgress = UnzipProgress(plan.zipName, 0, plan.entries.size)) }
      val files = SafeZip.extract(plan.source, destination, ZipLimits.LOCAL, { name -> name !in plan.skipped }) { index, total, name ->
        update { it.copy(unzipProgress = UnzipProgress(name, index.toInt(), total.toInt())) }
      }
      val skipped = plan.skipped.size
      pendingUnzip = null
      unzipSource = null
      val listing = local.list(plan.destinationId).sortedForDisplay()
      // Top-level items in the destination that the extraction wrote into.
      val added = listing.filter { f -> files.any { it == f.name || it.startsWith(f.name + "/") } }.mapNotNull { it.id }.toSet()
      // Focus the first added file. If only folders were added, focus any added item, or nothing.
      val focus = listing.firstOrNull { it.id in added && !it.directory }?.id ?: added.firstOrNull()
      runCatching { local.noteVisit(plan.destinationId, plan.destinationLabel) }
      val summary = buildString {
        append("Unzipped ${files.size} files into ${plan.destinationLabel}.")
        if (skipped > 0) append(" Skipped $skipped existing files.")
      }
      update { it.copy(screen = Screen.Browser, localStack = listOf(LocalFrame(plan.destinationId, plan.destinationLabel)), localEntries = listing, localCursor = focus,
        localSelection = added, localHighlighted = added, error = summary, unzipChooser = null, unzipConflict = null, unzipProgress = null,
        localPlaces = runCatching { local.placesForMenu() }.getOrDefault(it.localPlaces)) }
    } catch (e: Exception) {
      pendingUnzip = null
      update { it.copy(unzipConflict = null, unzipProgress = null, error = UserFacing.describe(e)) }
    }
  }

  private var stagedZip: ByteArray? = null

  fun stageZip(bytes: ByteArray) {
    try {
      val entries = SafeZip.plan(bytes)
      if (entries.isEmpty()) return update { it.copy(error = "The ZIP has no files to import.") }
      val conflicts = entries.map { it.name }.filter { name ->
        val parentPath = if ('/' in name) name.substringBeforeLast('/') else ""
        val base = name.substringAfterLast('/')
        local.findByName(LocalIds.importsDir(parentPath), base)?.directory == false
      }
      // The bytes are kept only after planning succeeds and finds at least one entry.
      stagedZip = bytes
      update { it.copy(screen = Screen.Browser, importPreview = ZipPreview(entries.size, entries.sumOf { e -> e.size }, conflicts)) }
    } catch (e: Exception) { update { it.copy(error = UserFacing.describe(e)) } }
  }

  companion object

}
