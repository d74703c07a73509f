package com.example.ui

/**
 * Estado reactivo de la interfaz Compose.
 */
data class MainUiState(
    val currentUrl: String = "https://webportal.example/",
    val pageTitle: String = "Sample Portal",
    val isLoading: Boolean = true,
    val loadingProgress: Int = 0,

    // Estado online y modo instantánea offline activa
    val isOnline: Boolean = true,
    val isViewingOfflineSnapshot: Boolean = false,
    val activeOfflineSnapshotTitle: String? = null,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,

    // Diálogos y hojas inferiores
    val activeSheet: ActiveSheet = ActiveSheet.NONE,

    // Estadísticas caché de WebView
    val cacheSize: String = "0 B",

    // Estado de permisos y audio de sistema
    val isNotificationPermissionGranted: Boolean = false,
    val isSoundEnabled: Boolean = true,
    val isVibrationEnabled: Boolean = true,

    // Token de notificaciones push; vacío mientras no se conozca
    val pushToken: String = "",

    // Error, mensajes al usuario y aviso de inicio
    val errorMessage: String? = null,
    val userSnackbarMessage: String? = null,
    val hasSeenStartupNotice: Boolean = false
)
