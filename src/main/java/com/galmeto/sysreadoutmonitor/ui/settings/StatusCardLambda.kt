/*
 * Serves two composables from one (Composer, Int) -> Unit. The three-argument constructor sets
 * classId 0, and invoke then calls StatusCard. The four-argument constructor sets classId 1, and
 * invoke then calls ColourRow with the stored Int as its second argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StatusCardReplay : (Composer, Int) -> Unit {
	private val classId:Int
	private val capture_ONE: String
	private val capture_TWO: ()->Unit
	private val int: Int
	constructor(
		capture_ONE: String,
		second_int: Int,
		capture_TWO: ()->Unit,
		int: Int,
	) {
		classId = 1
		this.capture_ONE = capture_ONE
		this.capture_TWO = capture_TWO
		this.int = second_int
	}

	constructor(
		capture_ONE: String,
		capture_TWO: ()->Unit,
		int: Int,
	) {
		classId = 0
		this.capture_ONE = capture_ONE
		this.capture_TWO = capture_TWO
		this.int = int
	}

	/**
	 * ColourRow gets a mask of 0b1 only, while StatusCard's mask is the stored int with bit 0 set.
	 */
	override fun invoke(composer: Composer, changed: Int) {
		when (classId) {
			0 -> StatusCard(
			capture_ONE,
			capture_TWO,
			composer,
			updateChangedFlags(int or 0b1))
			else -> ColourRow(capture_ONE, int, capture_TWO, composer, updateChangedFlags(0b1))
		}


	}

}

/*
 * Supplies the Compose content bodies that the settings screens pass as trailing lambdas: mostly
 * single button labels, plus a few card bodies of body text. One class implements the
 * three-argument function interface, and the integer given to the constructor picks the branch
 * that invoke runs, so one type stands in for many separate lambdas. Callers use the shared
 * instances in the companion object, each built once and reused on every recomposition. Every
 * branch keeps the same order: cast the scope, cast the composer, read the flag word, then either
 * emit text or skip the group.
 */
/**
 * Shared trailing-lambda bodies (button labels and card contents) of the settings screens;
 * [classId] selects which body runs.
 */
class StatusCardLambda(private val classId: Int) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * p1 is the layout scope, p2 the Composer and p3 the flag word as a boxed number. Each branch
     * evaluates to Unit, so when the casts succeed the result is always Unit. An argument of the
     * wrong type throws ClassCastException before anything is drawn.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Modifier here is the companion object, the empty modifier, so each padding call below
        // starts a fresh chain rather than extending one passed in by the caller.
        val modifier = androidx.compose.ui.Modifier
        return lowered(p2 as androidx.compose.runtime.Composer, loweredSkip(p3)) { when (classId) {
            // StatusCard
            0 -> {
                // The scope is cast but never read. The cast still fails at once if a body gets
                // the wrong scope: row branches expect RowScope, while branches 6, 9 and 12 expect
                // ColumnScope.
                p1 as androidx.compose.foundation.layout.RowScope
                p2 as androidx.compose.runtime.Composer
                val tmp0 = (p3 as Number).toInt()
                // Skip test used by every branch. With tmp0 = 0x10, masking with 0x11 gives 0x10,
                // so the group is skipped if the composer is skipping. With tmp0 = 0x11 or 0x00
                // the masked value differs from 0x10, and the text is emitted whether or not the
                // composer is skipping.
                if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
                    androidx.compose.material3.Text("Start now")
                } else {
                    // Skipping tells the composer to keep what this group emitted last time
                    // instead of emitting it again.
                    p2.skipToGroupEnd()
                }
            }
            1 -> {
                p1 as androidx.compose.foundation.layout.RowScope
                p2 as androidx.compose.runtime.Composer
                val tmp0 = (p3 as Number).toInt()
                if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
                    androidx.compose.material3.Text("Open dontkillmyapp.com")
                } else {
                    p2.skipToGroupEnd()
                }
            }
            2 -> {
                p1 as androidx.compose.foundation.layout.RowScope
                p2 as androidx.compose.runtime.Composer
                val tmp0 = (p3 as Number).toInt()
                if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
                    androidx.compose.material3.Text("Delete history")
                } else {
                    p2.skipToGroupEnd()
                }
            }
            3 -> {
                p1 as androidx.compose.foundation.layout.RowScope
                p2 as androidx.compose.runtime.Composer
                val tmp0 = (p3 as Number).toInt()
                if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
                    androidx.compose.material3.Text("Switch off everything and withdraw consent")
                } else {
                    p2.skipToGroupEnd()
                }
            }
            // Branches 4, 5 and 7 draw the same label under different ids, so editing one of these
            // labels leaves the other two unchanged.
            4 -> {
                p1 as androidx.compose.foundation.layout.RowScope
                p2 as androidx.compose.runtime.Composer
                val tmp0 = (p3 as Number).toInt()
                if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
                    androidx.compose.material3.Text("Cancel")
                } else {
                    p2.skipToGroupEnd()
                }
            }
            5 -> {
                p1 as androidx.compose.foundation.layout.RowScope
                p2 as androidx.compose.runtime.Composer
                val tmp0 = (p3 as Number).toInt()
                if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
                    androidx.compose.material3.Text("Cancel")
                } else {
                    p2.skipToGroupEnd()
                }
            }
            6 -> {
        p1 as androidx.compose.foundation.layout.ColumnScope
        p2 as androidx.compose.runtime.Composer
        val tmp0 = (p3 as Number).toInt()
        // This test is written the other way round from the other branches but is equivalent: the
        // group is skipped only when the masked flags equal 0x10 and the composer is skipping.
        if (tmp0 and 0x11 == 0x10 && p2.skipping) {
          p2.skipToGroupEnd()
        } else {
          // Column bodies pad their text with SidePadding on every side and set a typography style
          // explicitly, while the button labels pass neither a modifier nor a style.
          Text(
            "Available in a later step",
            modifier.padding(SidePadding),
            style = MaterialTheme.typography.bodyLarge
          )
        }
      }
          7 -> {
          p1 as androidx.compose.foundation.layout.RowScope
          p2 as androidx.compose.runtime.Composer
          val tmp0 = (p3 as Number).toInt()
          if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
            Text("Cancel")
          } else {
            p2.skipToGroupEnd()
          }
        }
      8 -> {
      p1 as androidx.compose.foundation.layout.RowScope
      p2 as androidx.compose.runtime.Composer
      val tmp0 = (p3 as Number).toInt()
      if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
        Text("Accept, switch on")
      } else {
        p2.skipToGroupEnd()
      }
    }
9 -> {
    p1 as androidx.compose.foundation.layout.ColumnScope
    p2 as androidx.compose.runtime.Composer
    val tmp0 = (p3 as Number).toInt()
    if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
      Text(
        "Battery use: about 0.7 % of one CPU core with 3 widgets at 2 s, and about 0.3 % at 5 s. Almost none with the screen off. Measured on an emulator. Your phone can differ.",
        modifier.padding(SidePadding),
        style = MaterialTheme.typography.bodyLarge
      )
    } else {
      p2.skipToGroupEnd()
    }
  }
    10 -> {
      p1 as androidx.compose.foundation.layout.RowScope
      p2 as androidx.compose.runtime.Composer
      val tmp0 = (p3 as Number).toInt()
      if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
        Text("Reset to 12")
      } else {
        p2.skipToGroupEnd()
      }
    }
11 -> {
    p1 as androidx.compose.foundation.layout.RowScope
    p2 as androidx.compose.runtime.Composer
    val tmp0 = (p3 as Number).toInt()
    if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
      Text("Open Android network settings")
    } else {
      p2.skipToGroupEnd()
    }
  }
12 -> {
    p1 as androidx.compose.foundation.layout.ColumnScope
    p2 as androidx.compose.runtime.Composer
    val tmp0 = (p3 as Number).toInt()
    if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
      // Numbered list, one line per entry
      for ((index, line) in WHAT_IT_DOES.withIndex()) {
        // Start and end use SidePadding and the bottom uses 12 dp, with no top padding.
        // Consecutive entries are therefore separated only by the bottom gap of the entry above.
        Text(
          "${index + 1}. $line",
          modifier.padding(start = SidePadding, end = SidePadding, bottom = 12.dp),
          style = MaterialTheme.typography.bodyMedium
        )
      }
    } else {
      p2.skipToGroupEnd()
    }
  }
13 -> {
    p1 as androidx.compose.foundation.layout.RowScope
    p2 as androidx.compose.runtime.Composer
    val tmp0 = (p3 as Number).toInt()
    if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
      Text("Set up Shizuku")
    } else {
      p2.skipToGroupEnd()
    }
  }
14 -> {
          p1 as androidx.compose.foundation.layout.RowScope
          p2 as androidx.compose.runtime.Composer
          val tmp0 = (p3 as Number).toInt()
          if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
            Text("Allow")
          } else {
            p2.skipToGroupEnd()
          }
        }
      15 -> {
      p1 as androidx.compose.foundation.layout.RowScope
      p2 as androidx.compose.runtime.Composer
      val tmp0 = (p3 as Number).toInt()
      if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
        Text("Set up")
      } else {
        p2.skipToGroupEnd()
      }
    }
16 -> {
    p1 as androidx.compose.foundation.layout.RowScope
    p2 as androidx.compose.runtime.Composer
    val tmp0 = (p3 as Number).toInt()
    if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
      Text("Open Android settings")
    } else {
      p2.skipToGroupEnd()
    }
  }
17 -> {
    p1 as androidx.compose.foundation.layout.RowScope
    p2 as androidx.compose.runtime.Composer
    val tmp0 = (p3 as Number).toInt()
    if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
      Text("Open Android notification settings")
    } else {
      p2.skipToGroupEnd()
    }
  }
18 -> {
    p1 as androidx.compose.foundation.layout.RowScope
    p2 as androidx.compose.runtime.Composer
    val tmp0 = (p3 as Number).toInt()
    if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
      Text("How to start it")
    } else {
      p2.skipToGroupEnd()
    }
  }
      else -> {
    // Any id outside 0 to 18 lands here and shows "Edit". INSTANCE18 is built with 19, so it is
    // the instance that draws this label.
    p1 as androidx.compose.foundation.layout.RowScope
    p2 as androidx.compose.runtime.Composer
    val tmp0 = (p3 as Number).toInt()
    if (tmp0 and 0x11 != 0x10 || !p2.skipping) {
      Text("Edit")
    } else {
      p2.skipToGroupEnd()
    }
  }
        } }
    }

    /**
     * Each INSTANCEn holds id n+1, so the number in a field's name is one lower than the branch it
     * selects. For example, INSTANCE holds 1 and INSTANCE5 holds 6. Renumbering a branch means
     * changing the matching constructor argument here as well.
     */
    companion object {
        @JvmField
        val INSTANCE = StatusCardLambda(1)
        @JvmField
        val INSTANCE1 = StatusCardLambda(2)
        @JvmField
        val INSTANCE2 = StatusCardLambda(3)
        @JvmField
        val INSTANCE3 = StatusCardLambda(4)
        @JvmField
        val INSTANCE4 = StatusCardLambda(5)
        @JvmField
        val INSTANCE5 = StatusCardLambda(6)
        @JvmField
        val INSTANCE6 = StatusCardLambda(7)
        @JvmField
        val INSTANCE7 = StatusCardLambda(8)
        @JvmField
        val INSTANCE8 = StatusCardLambda(9)
        @JvmField
        val INSTANCE9 = StatusCardLambda(10)
        @JvmField
        val INSTANCE10 = StatusCardLambda(11)
        @JvmField
        val INSTANCE11 = StatusCardLambda(12)
        @JvmField
        val INSTANCE12 = StatusCardLambda(13)
        @JvmField
        val INSTANCE13 = StatusCardLambda(14)
        @JvmField
        val INSTANCE14 = StatusCardLambda(15)
        @JvmField
        val INSTANCE15 = StatusCardLambda(16)
        @JvmField
        val INSTANCE16 = StatusCardLambda(17)
        @JvmField
        val INSTANCE17 = StatusCardLambda(18)
        /**
         * This last field is built with id 19, one past the highest numbered branch, which sends
         * its calls to the else branch.
         */
        @JvmField
        val INSTANCE18 = StatusCardLambda(19)
    }
}
