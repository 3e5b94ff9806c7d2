// Stand-in for the host SDK's Retrofit fork: its Call is Square Retrofit's.
package com.bytedance.retrofit2

typealias Call<T> = retrofit2.Call<T>
