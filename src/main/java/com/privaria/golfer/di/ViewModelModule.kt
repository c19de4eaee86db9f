/*
 * Registers a Koin factory for each screen's ViewModel, so activities and fragments can obtain
 * them through Koin's viewModel delegates, which keep one instance per owner across configuration
 * changes. Each get() is resolved when the ViewModel is created, by the type of the constructor
 * parameter it fills. Every such type must therefore be defined in another loaded Koin module, or
 * creation fails at runtime rather than at compile time.
 */
package com.privaria.golfer.di

import com.privaria.golfer.ui.MainViewModel
import com.privaria.golfer.ui.activity.auth.AuthViewModel
import com.privaria.golfer.ui.activity.splash.SplashViewModel
import com.privaria.golfer.ui.ball_flight.BallFlightViewModel
import com.privaria.golfer.ui.catalog.FragmentSwingCatalogViewModel
import com.privaria.golfer.ui.catalog.rename.RenameSwingViewModel
import com.privaria.golfer.ui.faq.FAQViewModel
import com.privaria.golfer.ui.forgotPassword.ForgotPasswordViewModel
import com.privaria.golfer.ui.games.ClutchModeSetupViewModel
import com.privaria.golfer.ui.games.ClutchModeViewModel
import com.privaria.golfer.ui.games.game_stats.GameStatsFragmentViewModel
import com.privaria.golfer.ui.myAccount.MyAccountViewModel
import com.privaria.golfer.ui.myAccount.changePass.ChangePasswordViewModel
import com.privaria.golfer.ui.myAccount.create_acc.CreateAccountViewModel
import com.privaria.golfer.ui.myAccount.editEmail.EditEmailViewModel
import com.privaria.golfer.ui.resetPassword.ResetPasswordViewModel
import com.privaria.golfer.ui.sensorList.SensorListViewModel
import com.privaria.golfer.ui.sensorList.rename.RenameSensorViewModel
import com.privaria.golfer.ui.signIn.SignInViewModel
import com.privaria.golfer.ui.signUp.SignUpViewModel
import com.privaria.golfer.ui.statistics.StatisticsViewModel
import com.privaria.golfer.ui.statistics.session.SessionListViewModel
import com.privaria.golfer.ui.swing_model.SwingModelViewModel
import com.privaria.golfer.ui.swing_setup.SwingSetupViewModel
import com.privaria.golfer.ui.swing_training.SwingTrainingViewModel
import com.privaria.golfer.ui.trainingAudioSettings.TrainingAudioSettingsViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * This module has no effect until it is loaded into Koin together with the modules that supply its
 * dependencies.
 */
val viewModelModule = module {
    viewModel { SignUpViewModel(get()) }
    viewModel { SignInViewModel(get()) }
    // AuthViewModel takes no injected dependencies, so its factory calls the constructor directly.
    viewModel { AuthViewModel() }
    viewModel { SplashViewModel(get()) }
    // Each get() is matched to its parameter by type, so two parameters of one type would both
    // receive the same definition.
    viewModel { MainViewModel(get(), get(), get(), get()) }
    viewModel { ForgotPasswordViewModel(get()) }
    // The reset token is not in the Koin graph and comes from injection parameters. Callers must
    // supply it, for example with parametersOf(token), or the factory fails when it runs.
    viewModel { (resetToken: String) -> ResetPasswordViewModel(get(), resetToken) }
    viewModel { MyAccountViewModel(get(), get(), get()) }
    viewModel { TrainingAudioSettingsViewModel(get()) }
    viewModel { EditEmailViewModel(get()) }
    viewModel { CreateAccountViewModel(get()) }
    viewModel { SensorListViewModel(get()) }
    viewModel { ChangePasswordViewModel(get()) }
    viewModel { RenameSensorViewModel(get()) }
    viewModel { FragmentSwingCatalogViewModel(get(), get(), get()) }
    viewModel { StatisticsViewModel(get(), get(), get()) }
    viewModel { RenameSwingViewModel(get()) }
    viewModel { SwingSetupViewModel(get(), get(), get()) }
    viewModel { BallFlightViewModel(get()) }
    viewModel { SessionListViewModel(get()) }
    viewModel { FAQViewModel(get()) }
    viewModel { SwingModelViewModel(get()) }
    viewModel { SwingTrainingViewModel(get()) }
    viewModel { ClutchModeSetupViewModel(get(), get(), get()) }
    viewModel { GameStatsFragmentViewModel(get()) }
    viewModel { ClutchModeViewModel(get(), get()) }
}
