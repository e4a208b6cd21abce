/*
 * Holds shared composable lambda wrappers, grouped into one nested object per settings screen or
 * component. Each property pairs a composable block with an integer key in a ComposableLambdaImpl,
 * so every caller reads the same wrapper instead of building a new one per composition. Kotlin
 * initializes each nested object on its first access, so a group's wrappers are created only when
 * that group is first read.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambdaImpl

/** Compose-compiler-generated that backs composable lambdas defined in settings screens. */
object ComposableSingletons {

    object ComponentsKt {
        /**
         * This block emits no UI, for a slot that must be filled but should show nothing.
         */
        val lambda_1 = ComposableLambdaImpl(-2023181368, @Composable {}, false)
        val lambda_2 = ComposableLambdaImpl(-1407263443, @Composable {
            // Accessibility services read this content description for the back-arrow icon, so
            // changing the text changes what screen readers announce.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Navigate up")
        }, false)
        /**
         * Unlike the two entries above, these wrap named blocks rather than inline ones.
         */
        val lambda_3 = ComposableLambdaImpl(147014767, statusCardLambda4, false)
        val lambda_4 = ComposableLambdaImpl(-849612056, statusCardLambda5, false)
    }

    object BackgroundScreenKt {
        val lambda_1 = ComposableLambdaImpl(1558043871, statusCardLambda0, false)
        val lambda_2 = ComposableLambdaImpl(76540681, statusCardLambda1, false)
        val lambda_3 = ComposableLambdaImpl(1953146593, statusCardLambda2, false)
        val lambda_4 = ComposableLambdaImpl(-1649340103, statusCardLambda3, false)
    }

    object ConsentScreenKt {
        val lambda_1 = ComposableLambdaImpl(857769713, statusCardLambda6, false)
        val lambda_2 = ComposableLambdaImpl(-2077108508, statusCardLambda7, false)
        val lambda_3 = ComposableLambdaImpl(-1498136567, statusCardLambda8, false)
    }

    object DisplayScreenKt {
        val lambda_1 = ComposableLambdaImpl(-646345302, statusCardLambda9, false)
    }

    object DnsScreenLambdas {
        val lambda_1 = ComposableLambdaImpl(-1883096204, statusCardLambda10, false)
        val lambda_2 = ComposableLambdaImpl(1254862607, statusCardLambda11, false)
        val lambda_3 = ComposableLambdaImpl(954470079, statusCardLambda12, false)
    }

    object NotificationsScreenLambdas {
        val lambda_1 = ComposableLambdaImpl(598011910, statusCardLambda13, false)
        val lambda_2 = ComposableLambdaImpl(577116761, statusCardLambda14, false)
        val lambda_3 = ComposableLambdaImpl(-639863732, statusCardLambda15, false)
        val lambda_4 = ComposableLambdaImpl(1101246517, statusCardLambda16, false)
    }

    object ShizukuCardKt {
        val lambda_1 = ComposableLambdaImpl(-1225562036, statusCardLambda17, false)
    }

    object WidgetsScreenKt {
        val lambda_1 = ComposableLambdaImpl(933356862, statusCardLambda18, false)
    }
}
