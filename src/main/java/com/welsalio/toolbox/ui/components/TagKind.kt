package com.welsalio.toolbox.ui.components

/**
 * How a ToolCard's tag is coloured: Ok in the shared ok colour, Unknown in the muted text colour.
 */
enum class TagKind { Ok, Unknown }
