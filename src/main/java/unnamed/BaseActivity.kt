package unnamed

import androidx.appcompat.app.AppCompatActivity

/** The app's base of its screens. */
abstract class BaseActivity : AppCompatActivity()
