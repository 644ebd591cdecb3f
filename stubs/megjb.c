/* Stand-in for the billing SDK's native library megjb, which CmgameApplication loads at start.
   The Java stand-in of the SDK needs nothing from it, so it holds no code. */
