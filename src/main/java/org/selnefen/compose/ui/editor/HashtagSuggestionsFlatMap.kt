package org.selnefen.compose.ui.editor

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import org.selnefen.domain.model.Hashtag

/**
 * For each token, emits all hashtags when the normalised prefix is empty, otherwise the live
 * prefix search results.
 */
internal class HashtagSuggestionsFlatMap(private val viewModel: NoteEditorViewModel) {
    suspend operator fun invoke(collector: FlowCollector<List<String>>, raw: String) {
        // Input that normalises to empty is treated as no prefix.
        val prefix = Hashtag.normalise(raw)
        val flow =
            if (prefix.isEmpty()) {
                viewModel.repository.observeAllHashtags()
            } else {
                viewModel.repository.searchHashtags(prefix)
            }
        // Forwards every emission of the chosen flow, suspending while it runs.
        collector.emitAll(flow)
    }
}
