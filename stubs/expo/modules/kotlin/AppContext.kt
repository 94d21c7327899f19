// Stand-in for the Expo modules runtime's AppContext (expo-modules-core needs React Native's
// native runtime, which can't run here): the host hands the module its Android context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
