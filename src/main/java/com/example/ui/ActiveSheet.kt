package com.example.ui

/**
 * Pantallas/diálogos inferiores activos de la web view.
 */
enum class ActiveSheet {
    /**
     * Default for MainUiState.activeSheet, meaning no sheet is open.
     */
    NONE,
    OFFLINE_HUB,
    PUSH_NOTIFICATIONS,
    CACHE_SETTINGS
}
