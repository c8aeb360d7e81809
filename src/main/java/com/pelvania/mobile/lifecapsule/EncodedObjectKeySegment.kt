package com.pelvania.mobile.lifecapsule
