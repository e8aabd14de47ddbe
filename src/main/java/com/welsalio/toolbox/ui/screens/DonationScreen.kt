/*
 * Renders a full-screen, scrollable donation page with a heading, a note asking the user to scan
 * an Alipay code and enter the amount themselves, and a card holding the code image. The system
 * back action is passed to the caller's onBack, so the caller decides where to navigate.
 */
package com.welsalio.toolbox.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalio.toolbox.R
import com.welsalio.toolbox.ui.components.ToolCard

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun DonationScreen(onBack: () -> Unit) {
    // 系统返回键交由 onBack 处理
    BackHandler(onBack = onBack)

    // safeDrawingPadding comes before verticalScroll, so the content stays clear of system bars
    // and cutouts while the whole column scrolls on short screens. The 16 dp padding comes after
    // the scroll, so it pads the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "赞助支持",
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
                color = MiuixTheme.colorScheme.onBackground
            )
        }

        Spacer(Modifier.height(4.dp))
        Text(
            "感谢你的支持，请使用支付宝扫码并自行输入金额。",
            fontSize = 13.sp,
            color = MiuixTheme.colorScheme.onSurfaceVariantSummary
        )

        Spacer(Modifier.height(18.dp))

        ToolCard(
            title = "支付宝收款码"
        ) {
            // 收款码图片为正方形
            Box(
                modifier = Modifier.fillMaxWidth(0.8f),
                contentAlignment = Alignment.Center
            ) {
                // The image fills the box, which is 80% of the card's width, and aspectRatio(1f)
                // makes its height match that width. For example, 300 dp wide gives 300 dp tall.
                // ContentScale.Fit keeps the whole drawable visible even if it is not square.
                Image(
                    painter = painterResource(id = R.drawable.alipay),
                    contentDescription = "支付宝收款码",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                )
            }
        }
    }
}
