/*
 * Saves the given YAML text under a fixed name in the app's private files directory. Any I/O error
 * is returned as a failed Result rather than thrown.
 */
package com.github.kr328.clash

import android.content.Context
import java.io.File

// Stages the YAML in a temp file and moves it into place; writes the target directly if the move fails.
internal fun writeInlineYaml(context: Context, inlineYaml: String): Result<Unit> =
    runCatching {
        val target = File(context.filesDir, "ayi_inline_staged.yaml")
        val tmp = File(context.filesDir, "ayi_inline_staged.yaml.tmp")
        tmp.writeText(inlineYaml, Charsets.UTF_8)
        // renameTo signals failure by returning false rather than throwing, so this branch
        // rewrites the target and removes the stray temp file.
        if (!tmp.renameTo(target)) {
            target.writeText(inlineYaml, Charsets.UTF_8)
            tmp.delete()
        }
        Unit
    }
