package com.dalsalix.messenger;

public class IMEMainWindowControllerFlavor extends IMEMainWindowController {
}
