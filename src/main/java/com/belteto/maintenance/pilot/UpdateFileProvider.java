/*
 * Empty subclass of the AndroidX FileProvider, so this app has its own provider class.
 */
package com.belteto.maintenance.pilot;

import androidx.core.content.FileProvider;

public class UpdateFileProvider extends FileProvider {}
