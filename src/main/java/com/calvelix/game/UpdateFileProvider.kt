/*
 * Subclasses the AndroidX FileProvider without adding any behaviour.
 */
package com.calvelix.game

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
