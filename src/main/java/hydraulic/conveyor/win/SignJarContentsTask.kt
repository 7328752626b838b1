/*
 * Signs each listed file with the Windows signer and reports progress under the jar's name. Each
 * file is copied next to the jar under its own file name, signed there, copied back over the
 * original, and then the temporary copy is deleted. The first copy has no REPLACE_EXISTING, so it
 * fails if a file with that name already sits beside the jar.
 */
package hydraulic.conveyor.win

import hydraulic.progress.ProgressReport
import hydraulic.progress.withProgress
import hydraulic.shell.Shell
import hydraulic.types.progress.Progress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class SignJarContentsTask(
  private val filesToSign: ArrayList<Path>,
  private val progress: Progress.Consumer,
  private val jarFile: Path,
  private val shell: Shell,
  private val signer: WindowsSigner
) : () -> Unit {
  override fun invoke() {
    for (file in filesToSign.withProgress(progress, ProgressReport("Sign contents of ${jarFile.fileName}"))) {
      val jarFileTmp = with(shell) { jarFile.parent / file.fileName }
      Files.copy(file, jarFileTmp)
      signer.sign(jarFileTmp)
      Files.copy(jarFileTmp, file, StandardCopyOption.REPLACE_EXISTING)
      Files.delete(jarFileTmp)
    }
  }
}
