/*
 * Supplies the concrete activity, and everything it does comes from Base.
 */
package com.melrario.theme

import com.elbelix.app.Base

class Main : Base()
