package com.cyveria;

import androidx.core.content.FileProvider;

/**
 * File FileProvider for CyveRia
 */
public class CyveRiaFileProvider extends FileProvider {
}
